/*
 * Unit checks of helpers that the order download and the downloads page use: NativeDeliveryFormat
 * labels and MIME types, DownloadRecordPolicy size text, selection, progress and saving, and
 * DirectDownloadRetryPolicy. The line helper builds a NativeOrderData.Line from JSON with a chosen
 * delivery format and download object.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the order download and the downloads page rest on. */
public class DownloadRulesTest {
    @Test
    public void deliveryFormatPrefersTheLineThenTheTicketThenTheAddress() throws Exception {
        JSONObject ticket = new JSONObject().put("state", "active").put("expiresAt", 1)
                .put("url", "https://files.example/files/a.MP4?t=1");
        // With no format on the line or the ticket, the ".MP4" extension of the ticket URL
        // decides, ignoring case.
        assertEquals("下载视频", NativeDeliveryFormat.downloadLabel(line("", ticket)));
        assertEquals("video/mp4", NativeDeliveryFormat.orderMime(line("", ticket)));
        // put returns the same ticket, so from here on it carries " Zip", which is trimmed and
        // matched ignoring case.
        assertEquals("下载 ZIP", NativeDeliveryFormat.downloadLabel(line("", ticket.put("deliveryFormat", " Zip"))));
        // The line's own "mp4" outranks the ticket's Zip.
        assertEquals("下载视频", NativeDeliveryFormat.downloadLabel(line("mp4", ticket)));
        // An unknown format with no URL falls back to the generic file label.
        assertEquals("下载文件", NativeDeliveryFormat.downloadLabel(line("rar", new JSONObject().put("state", "ready"))));
        assertEquals("网盘观看", NativeDeliveryFormat.delivery("mp4", "video", "mp4"));
        assertEquals("ZIP视频包", NativeDeliveryFormat.delivery("zip", "video", "zip"));
    }

    @Test
    public void recordSizesAndClearableSelection() {
        // 1023 bytes reads as under 1 KB, and when the second argument is -1 the third is used
        // instead. 1_572_864 is 1.5 × 1_048_576, shown with two decimals in MB. Code 2 with only
        // the second size reads as still fetching, and code 16 reads as unknown.
        assertEquals("小于 1 KB", DownloadRecordPolicy.totalSize(8, 1023, -1));
        assertEquals("1.0 KB", DownloadRecordPolicy.totalSize(2, -1, 1024));
        assertEquals("1.50 MB", DownloadRecordPolicy.totalSize(8, 1_572_864, -1));
        assertEquals("获取中", DownloadRecordPolicy.totalSize(2, 4096, -1));
        assertEquals("未知", DownloadRecordPolicy.totalSize(16, 4096, -1));
        // Only ids 1 and 2 pass: 3 has code 2, 4 is in the excluded set and 5 has no code at all.
        assertEquals(Set.of(1L, 2L), DownloadRecordPolicy.selectable(List.of(1L, 2L, 3L, 4L, 5L),
                Map.of(1L, 8, 2L, 16, 3L, 2, 4L, 8), Set.of(4L)));
        // Progress is in thousandths, so 512 of 2048 gives 250; a zero total gives -1.
        assertEquals(250, DownloadRecordPolicy.progress(512, 2048));
        assertEquals(-1, DownloadRecordPolicy.progress(512, 0));
    }

    @Test
    public void aFailedSaveWritesThePreviousRecordsBack() {
        List<Set<String>> writes = new ArrayList<>();
        // The writer fails on its first call and succeeds on its second, so the new set {"2"} is
        // written, the old {"1"} is written back, and persist returns false.
        assertFalse(DownloadRecordPolicy.persist(Set.of(1L), Set.of(2L), values -> writes.add(values) && writes.size() > 1));
        assertEquals(List.of(Set.of("2"), Set.of("1")), writes);
        writes.clear();
        // A writer that throws on its first call also gets the old records written back before the
        // exception propagates.
        assertThrows(IllegalStateException.class, () -> DownloadRecordPolicy.persist(Set.of(1L), Set.of(2L), values -> {
            writes.add(values);
            if (writes.size() == 1) throw new IllegalStateException("disk full");
            return true;
        }));
        assertEquals(List.of(Set.of("2"), Set.of("1")), writes);
    }

    @Test
    public void onlyUnreservedFailedOrCancelledDownloadsAreRetried() {
        // Code 16 and CANCELLED are retried unless the second flag is set; code 8 is not.
        assertTrue(DirectDownloadRetryPolicy.reusable(16, false));
        assertTrue(DirectDownloadRetryPolicy.reusable(DirectDownloadService.CANCELLED, false));
        assertFalse(DirectDownloadRetryPolicy.reusable(16, true));
        assertFalse(DirectDownloadRetryPolicy.reusable(8, false));
    }

    private static NativeOrderData.Line line(String format, JSONObject download) throws Exception {
        return new NativeOrderData.Line(new JSONObject().put("id", "0123456789abcdef0123456789abcdef").put("name", "作品")
                .put("amount", 0).put("deliveryFormat", format).put("download", download));
    }
}
