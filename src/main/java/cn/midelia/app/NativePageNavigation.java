/*
 * Maps page names to their final destination and bottom-tab index, and decides when a navigation
 * request repeats the current page.
 */
package cn.midelia.app;

final class NativePageNavigation {
    private NativePageNavigation() {
    }

    /**
     * order-center resolves to orders only when orders was the last order tab, otherwise cart.
     */
    static String destination(String page, String lastOrderTab) {
        if (!"order-center".equals(page)) return page;
        return "orders".equals(lastOrderTab) ? "orders" : "cart";
    }

    /**
     * Only an attached page with no download view requested or showing is skipped; current must be
     * non-null.
     */
    static boolean skip(String current, String requested,
                               boolean pageAttached, boolean downloadRequested,
                               boolean downloadsShowing) {
        return current.equals(requested) && pageAttached && !downloadRequested && !downloadsShowing;
    }

    /**
     * A reader overlay always reports tab 2, the same index as downloads.
     */
    static int previousTab(String requested, boolean readerOverlay) {
        return readerOverlay ? 2 : tab(requested);
    }

    static int tab(String page) {
        if ("category".equals(page)) return 1;
        if ("downloads".equals(page)) return 2;
        if ("cart".equals(page) || "orders".equals(page)) return 3;
        if ("mine".equals(page)) return 4;
        // Unknown or null pages fall back to tab 0.
        return 0;
    }
}
