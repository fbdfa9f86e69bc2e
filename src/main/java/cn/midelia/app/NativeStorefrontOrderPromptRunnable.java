package cn.midelia.app;

/**
 * Holds arguments for runShowOrderPromptAction so the prompt can be shown later from a posted
 * Runnable.
 */
public final class NativeStorefrontOrderPromptRunnable implements Runnable {
    public final NativeStorefront storefront;
    public final NativeGrowthPanel panel;
    public final String message;
    public final NativeCatalog.Product product;
    public final boolean enabled;
    public final boolean confirmed;

    public NativeStorefrontOrderPromptRunnable(NativeStorefront storefront, NativeGrowthPanel panel, String message, NativeCatalog.Product product, boolean enabled, boolean confirmed) {
        this.storefront = storefront;
        this.panel = panel;
        this.message = message;
        this.product = product;
        this.enabled = enabled;
        this.confirmed = confirmed;
    }

    @Override
    public final void run() {
        this.storefront.runShowOrderPromptAction(this.panel, this.message, this.product, this.enabled, this.confirmed);
    }
}
