/*
 * Captures the arguments of NativeStorefront.confirmOrderPrompt so the call can be posted or
 * deferred as a Runnable.
 */
package cn.midelia.app;

/**
 * Holds arguments for confirmOrderPrompt so the prompt can be shown later from a posted
 * Runnable.
 */
public final class NativeStorefrontOrderPromptRunnable implements Runnable {
    public final NativeStorefront storefront;
    public final NativeGrowthPanel prompt;
    public final String accountOwner;
    public final NativeCatalog.Product product;
    public final boolean claim;
    public final boolean fromClaimList;

    public NativeStorefrontOrderPromptRunnable(NativeStorefront storefront, NativeGrowthPanel prompt, String accountOwner, NativeCatalog.Product product, boolean claim, boolean fromClaimList) {
        this.storefront = storefront;
        this.prompt = prompt;
        this.accountOwner = accountOwner;
        this.product = product;
        this.claim = claim;
        this.fromClaimList = fromClaimList;
    }

    @Override
    public final void run() {
        // The call runs on whichever thread executes this Runnable, with the final values given at
        // construction.
        this.storefront.confirmOrderPrompt(this.prompt, this.accountOwner, this.product, this.claim, this.fromClaimList);
    }
}
