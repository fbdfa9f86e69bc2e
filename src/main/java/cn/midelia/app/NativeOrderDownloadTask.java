package cn.midelia.app;

/**
 * Runnable that carries a card, download, line and stamp so the order card's download handler can
 * run later with those exact values.
 */
public final class NativeOrderDownloadTask implements Runnable { public final NativeOrdersPage.OrderCard card; public final NativeOrderData.Download download; public final NativeOrderData.Line line; public final long stamp; public NativeOrderDownloadTask(NativeOrdersPage.OrderCard card, NativeOrderData.Download download, NativeOrderData.Line line, long stamp) { this.card = card; this.download = download; this.line = line; this.stamp = stamp; } @Override public final void run() { this.card._lambda$download$8$cn_midelia_app_NativeOrdersPage$OrderCard(this.download, this.line, this.stamp); } }
