/*
 * Badge width: text width rounded up plus the inner gap on each side, at least the minimum
 * diameter, then the outer gap added on each side.
 */
package cn.midelia.app;

final class NavigationBadgeSize {
    private NavigationBadgeSize() {}

    static int outerWidth(int minimumDiameter, float textWidth, int innerGap, int outerGap) {
        int contentWidth = Math.max(minimumDiameter, (int)Math.ceil(textWidth) + innerGap * 2);
        return contentWidth + outerGap * 2;
    }
}
