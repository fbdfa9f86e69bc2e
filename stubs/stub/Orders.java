// Stand-in for the store server (tests and the start only): /api/orders (list, reconcile, download tickets, hide) and the
// order files behind the ticket urls (NativeOrdersStore/NativeOrderData, DirectDownloadService).
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Orders implements Area {
    private static final long TICKET_MILLIS = 3 * 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Order {
        String id, name, paymentType, requestId, status = "paid";
        long userId, cents, pointsCost, created;
        boolean hidden;
        final List<Line> lines = new ArrayList<>();
    }

    static final class Line {
        String id, productId, name, format, token, password;
        long cents, expiresAt;
    }

    private final StoreServer server;
    /** Newest first, every user's orders. */
    private final List<Order> orders = new ArrayList<>();

    Orders(StoreServer server) {
        this.server = server;
    }

    /** Adds a paid order for the products and returns it; a points or welfare order costs no money. */
    Order add(long userId, List<JSONObject> products, String paymentType, long pointsCost, String requestId) throws Exception {
        Order order = new Order();
        order.id = hex();
        order.userId = userId;
        order.paymentType = paymentType;
        order.pointsCost = pointsCost;
        order.requestId = requestId;
        order.created = server.now();
        for (JSONObject product : products) {
            Line line = new Line();
            line.id = hex();
            line.productId = product.getString("id");
            line.name = product.getString("name");
            line.format = product.optString("deliveryFormat", "zip");
            line.cents = List.of("points", "welfare").contains(paymentType) ? 0 : Math.round(product.getDouble("price") * 100);
            order.cents += line.cents;
            order.lines.add(line);
        }
        order.name = products.size() == 1 ? order.lines.get(0).name
            : order.lines.get(0).name + " 等" + products.size() + "件";
        orders.add(0, order);
        return order;
    }

    /** The user's paid order holding the product, or null. */
    Order paidOrderWith(long userId, String productId) {
        for (Order order : orders) {
            if (order.userId != userId || !order.status.equals("paid")) continue;
            for (Line line : order.lines) if (line.productId.equals(productId)) return order;
        }
        return null;
    }

    /** The user's welfare orders (one product each), newest first. */
    List<Order> welfare(long userId) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders) if (order.userId == userId && order.paymentType.equals("welfare")) list.add(order);
        return list;
    }

    /** The claim of a welfare order: ready until its download is first claimed, then as its ticket. */
    JSONObject claim(Order order) throws Exception {
        JSONObject download = download(order.lines.get(0));
        return new JSONObject().put("orderId", order.id).put("productId", order.lines.get(0).productId)
            .put("state", download.getString("state")).put("expiresAt", download.opt("expiresAt"));
    }

    /** The user's orders, newest first, as the app reads them. */
    List<JSONObject> json(long userId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Order order : orders) if (order.userId == userId) list.add(json(order));
        return list;
    }

    Set<String> owned(long userId) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (Order order : orders) {
            if (order.userId == userId && order.status.equals("paid")) for (Line line : order.lines) ids.add(line.productId);
        }
        return ids;
    }

    JSONObject json(Order order) throws Exception {
        JSONArray items = new JSONArray();
        for (Line line : order.lines) {
            items.put(new JSONObject().put("id", line.id).put("productId", line.productId).put("name", line.name)
                .put("amount", line.cents / 100.0).put("deliveryFormat", line.format).put("download", download(line)));
        }
        return new JSONObject().put("id", order.id).put("name", order.name).put("amount", order.cents / 100.0).put("status", order.status)
            .put("paymentClient", "native").put("paymentType", order.paymentType).put("source", order.paymentType)
            .put("pointsCost", order.pointsCost).put("createdAt", order.created).put("expired", false).put("test", false)
            .put("checkoutRequestIds", new JSONArray().put(order.requestId)).put("items", items);
    }

    private JSONObject download(Line line) throws Exception {
        if (line.token == null) return new JSONObject().put("state", "ready").put("deliveryFormat", line.format);
        return new JSONObject().put("state", ended(line) ? "expired" : "active")
            .put("url", "https://files.example/files/" + line.id + "/" + line.token + "." + line.format)
            .put("expiresAt", line.expiresAt).put("password", line.password).put("deliveryFormat", line.format);
    }

    private boolean ended(Line line) {
        return line.token != null && server.now() >= line.expiresAt;
    }

    private boolean allEnded(Order order) {
        for (Line line : order.lines) if (!ended(line)) return false;
        return true;
    }

    @Override public boolean handle(Call call) throws Exception {
        if (call.path.startsWith("/files/")) return file(call);
        if (!call.path.equals("/api/orders") && !call.path.startsWith("/api/orders/")
            || call.path.startsWith("/api/orders/points")) return false;
        if (call.user == null) { call.error(401, "UNAUTHORIZED", "请先登录"); return true; }
        long me = call.user.id;
        if (call.get("/api/orders")) {
            JSONArray list = new JSONArray();
            LinkedHashSet<String> hiddenExpired = new LinkedHashSet<>();
            for (Order order : orders) {
                if (order.userId != me) continue;
                if (!order.hidden) list.put(json(order));
                else if (allEnded(order)) for (Line line : order.lines) hiddenExpired.add(line.productId);
            }
            call.reply(200, new JSONObject().put("serverNow", server.now()).put("orders", list)
                .put("ownedProductIds", new JSONArray(owned(me))).put("ownedHistoryComplete", true)
                .put("hiddenExpiredProductIds", new JSONArray(hiddenExpired)));
            return true;
        }
        if (call.post("/api/orders/reconcile")) {
            // Nothing pays an order here, so every pending order is known to be still unpaid: none is unverified.
            call.reply(200, new JSONObject().put("failed", 0));
            return true;
        }
        String[] parts = call.path.split("/");
        if (!"POST".equals(call.method) || parts.length != 5 || !parts[3].matches("[a-f0-9]{32}")) {
            call.error(404, "NOT_FOUND", "作品或订单暂不可用");
            return true;
        }
        String id = parts[3];
        if (parts[4].equals("download")) {
            for (Order order : orders) {
                if (order.userId != me || !order.status.equals("paid")) continue;
                for (Line line : order.lines) {
                    if (!line.id.equals(id)) continue;
                    if (ended(line)) { call.error(410, "DOWNLOAD_EXPIRED", "该作品下载链接已到期"); return true; }
                    // The first claim starts a three-hour ticket; later claims return the same one.
                    if (line.token == null) {
                        issue(line);
                        line.expiresAt = server.now() + TICKET_MILLIS;
                    }
                    call.reply(200, download(line));
                    return true;
                }
            }
            call.error(404, "NOT_FOUND", "作品或订单暂不可用");
            return true;
        }
        if (parts[4].equals("hide") || parts[4].equals("hide-pending")) {
            for (Order order : orders) {
                if (order.userId != me || !order.id.equals(id) || order.hidden) continue;
                // hide takes a paid order whose downloads all ended; hide-pending an unpaid one.
                boolean pending = order.status.equals("pending");
                if (parts[4].equals("hide-pending") != pending || !pending && !allEnded(order)) {
                    call.error(409, "ORDER_STATE_CHANGED", "此订单仍有可用下载，请先保留");
                } else {
                    order.hidden = true;
                    call.reply(200, new JSONObject().put("ok", true));
                }
                return true;
            }
        }
        call.error(404, "NOT_FOUND", "作品或订单暂不可用");
        return true;
    }

    /** Test hook: every download ticket of the user's orders ends now; a ticket not yet claimed is issued ended. */
    public static void endTickets(long userId) throws Exception {
        StoreServer server = StoreServer.get();
        synchronized (server) {
            for (Order order : server.orders.orders) {
                if (order.userId != userId) continue;
                for (Line line : order.lines) {
                    if (line.token == null) issue(line);
                    line.expiresAt = server.now() - 1;
                }
            }
        }
    }

    /** Test hook: an unpaid cash order for the product, as a checkout begun elsewhere leaves it (nothing pays it). */
    public static void addUnpaid(long userId, String productId) throws Exception {
        StoreServer server = StoreServer.get();
        synchronized (server) {
            JSONObject product = server.catalog.product(productId);
            Order order = server.orders.add(userId, List.of(product), "alipay", 0, hex());
            order.status = "pending";
        }
    }

    /** Test hook: the names of the user's orders that the list still shows, newest first. */
    public static List<String> listed(long userId) {
        StoreServer server = StoreServer.get();
        List<String> names = new ArrayList<>();
        synchronized (server) {
            for (Order order : server.orders.orders) if (order.userId == userId && !order.hidden) names.add(order.name);
        }
        return names;
    }

    /** GET /files/{lineId}/{token}.{zip|mp4}: the file behind an active ticket. */
    private boolean file(Call call) throws Exception {
        String[] parts = call.path.split("/");
        if (!"GET".equals(call.method) || parts.length != 4) return false;
        for (Order order : orders) {
            for (Line line : order.lines) {
                if (!line.id.equals(parts[2]) || line.token == null || !(line.token + "." + line.format).equals(parts[3])) continue;
                if (ended(line)) { call.error(410, "DOWNLOAD_EXPIRED", "该作品下载链接已到期"); return true; }
                if (line.format.equals("mp4")) call.replyBytes(200, "video/mp4", movie(line));
                else call.replyBytes(200, "application/zip", archive(line));
                return true;
            }
        }
        call.error(404, "NOT_FOUND", "文件不存在");
        return true;
    }

    /**
     * A small real zip. java.util.zip cannot encrypt, so the entries are stored plain; the ticket's
     * password is written in the archive comment.
     */
    private static byte[] archive(Line line) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            zip.setComment("password: " + line.password);
            zip.putNextEntry(new ZipEntry(line.productId + "/README.txt"));
            zip.write((line.name + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A small MP4 file: its ftyp box and a free box holding the work's name; it has no picture. */
    private static byte[] movie(Line line) {
        byte[] name = (line.name + "\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer file = ByteBuffer.allocate(28 + name.length).putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII))
            .putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        return file.putInt(8 + name.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(name).array();
    }

    /** Starts the line's download ticket; only an archive has a password. */
    private static void issue(Line line) {
        line.token = hex();
        line.password = line.format.equals("zip") ? hex().substring(0, 8) : null;
    }

    private static String hex() {
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
