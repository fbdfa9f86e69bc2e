package cn.midelia.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Record times to the minute, always in Shanghai time with a fixed locale. A new formatter per
 * call, because SimpleDateFormat is not thread-safe.
 */
final class NativeRecordTime {
    /**
     * Example: epoch 0 formats as "1970/01/01 08:00", because Shanghai is eight hours ahead of
     * UTC.
     */
    static String minute(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(epochMillis));
    }
}
