package cn.midelia.app;

/**
 * Runnable that carries a card, download, line and owner so the order card's download handler can
 * run later with those exact values.
 */
public final class NativeOrderDownloadTask implements Runnable { public final NativeOrdersPage.OrderCard card; public final NativeOrderData.Download download; public final NativeOrderData.Line line; public final long owner; public NativeOrderDownloadTask(NativeOrdersPage.OrderCard card, NativeOrderData.Download download, NativeOrderData.Line line, long owner) { this.card = card; this.download = download; this.line = line; this.owner = owner; } @Override public final void run() { this.card.downloadAction(this.download, this.line, this.owner); } }
