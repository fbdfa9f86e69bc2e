/*
 * Rate-limits transient messages per view, per Activity and action key, and for the single toast
 * each Activity shows at a time. Each channel uses a Burst, which admits a text unless the same
 * text was last seen less than 1.2 seconds ago or is still inside its visible window. The three
 * static maps are weakly keyed, so finished activities and dropped views release their state.
 */
package cn.midelia.app;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Suppresses repeated messages per view or action and keeps a single toast per Activity. */
final class NativeTransientFeedback {
  private static final long QUIET_MILLIS = 1200L;
  private static final Map<View, Burst> views = new WeakHashMap<>();
  private static final Map<Activity, Notice> notices = new WeakHashMap<>();
  private static final Map<Activity, Map<String, Burst>> actions = new WeakHashMap<>();

  private NativeTransientFeedback() {
  }

  static boolean allow(View view, String message, long repeatMillis) {
    return views.computeIfAbsent(view, ignored -> new Burst())
        .admit(message, SystemClock.elapsedRealtime(), repeatMillis);
  }

  /**
   * The key doubles as the text. With a visible window of 0, a repeat is blocked only within the
   * quiet period.
   */
  static boolean action(Activity activity, String key) {
    return actions.computeIfAbsent(activity, ignored -> new HashMap<>())
        .computeIfAbsent(key, ignored -> new Burst())
        .admit(key, SystemClock.elapsedRealtime(), 0L);
  }

  static void show(Activity activity, String message, int duration) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    Notice notice = notices.computeIfAbsent(activity, ignored -> new Notice());
    // Long toasts block the same text for 3.5 seconds and all others for 2 seconds.
    if (!notice.burst.admit(message, SystemClock.elapsedRealtime(),
        duration == Toast.LENGTH_LONG ? 3500L : 2000L)) {
      return;
    }
    // Cancels the previous toast so only the latest is shown. The application context keeps the
    // toast from holding the Activity.
    if (notice.toast != null) notice.toast.cancel();
    notice.toast = Toast.makeText(activity.getApplicationContext(), message, duration);
    notice.toast.show();
  }

  static final class Burst {
    private String message = "";
    private long seen = -QUIET_MILLIS;
    private long visibleUntil;

    boolean admit(String text, long now, long visibleMillis) {
      if (text == null || text.isEmpty()) return false;
      // seen is updated even for a rejected repeat, so steady repeats stay suppressed. For
      // example, text admitted at 0 with a 2000 ms window: repeats at 1500 and at 2600 (1100 ms
      // after the last) are rejected, and one at 3900 is admitted.
      boolean duplicate = message.equals(text) && (now < visibleUntil || now - seen < QUIET_MILLIS);
      message = text;
      seen = now;
      if (!duplicate) visibleUntil = now + visibleMillis;
      return !duplicate;
    }
  }

  private static final class Notice {
    final Burst burst = new Burst();
    Toast toast;
  }
}
