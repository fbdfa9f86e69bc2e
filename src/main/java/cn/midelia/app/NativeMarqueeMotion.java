/*
 * Keeps a looping scroll offset that grows by rate times elapsed milliseconds and wraps at text
 * width plus gap; last below zero means no previous frame.
 */
package cn.midelia.app;

final class NativeMarqueeMotion {
  private float offset;
  private long last = -1L;

  void pause() { last = -1L; }

  void reset() { offset = 0f; pause(); }

  float step(long now, float text, float room, float gap, float rate, boolean advancing) {
    if (text <= room || room <= 0f) { reset(); return 0f; }
    float period = text + Math.max(1f, gap);
    offset %= period;
    if (advancing && last >= 0L) {
      // Elapsed time is clamped to 0 through 64 ms, so a stalled frame jumps at most 64 ms of
      // motion.
      offset = (offset + rate * Math.max(0L, Math.min(64L, now - last))) % period;
    }
    last = advancing ? now : -1L;
    return offset;
  }
}
