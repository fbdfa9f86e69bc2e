/*
 * Turns a JSON array of orders into immutable Order objects and derives display text from them,
 * rejecting the whole batch with an exception on any malformed, out-of-range or duplicate entry.
 * parse builds each Order, and each Order builds its Lines and their Downloads. A Line comes
 * either from a non-empty items array or from the order object itself. The static helpers validate
 * ids, names, amounts and URLs for orders and lines alike, and canonical turns the copied order
 * JSON into a key-sorted fingerprint string. The status and label methods take the current time as
 * an argument, so their answers change as download and order deadlines pass.
 */
package cn.midelia.app;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOrderData {
    /**
     * Download state for one line; a missing download object gives the ready state with empty
     * strings and no expiry.
     */
    static final class Download {
        final String state;
        final String deliveryFormat;
        final String password;
        final String url;
        final long expires;

        Download(JSONObject source) throws Exception {
            if (source == null) {
                state = "ready";
                deliveryFormat = "";
                password = "";
                url = "";
                expires = 0L;
                return;
            }
            deliveryFormat = NativeDeliveryFormat.normalize(source.optString("deliveryFormat"));
            state = source.getString("state");
            // Only these three exact strings are accepted; any other value, including a case
            // variant, fails the whole parse.
            if (!Arrays.asList("ready", "active", "expired").contains(state)) {
                throw new IOException("unknown download state");
            }
            expires = source.optLong("expiresAt");
            // address turns any non-https or unparsable URL into an empty string, so an active
            // download with such a link is rejected by the check below.
            url = address(source.optString("url"));
            // isNull is also true for an absent key, so a missing password and a JSON null
            // password both become empty.
            password = source.isNull("password") ? "" : source.optString("password");
            // Active and expired downloads need a positive expiresAt; a missing one reads as 0
            // through optLong and is rejected.
            if (password.length() > 256 || ((!"ready".equals(state)) && expires <= 0L)) {
                throw new IOException("incomplete download state");
            }
            if ("active".equals(state) && url.isEmpty()) {
                throw new IOException("missing download url");
            }
        }

        /**
         * A download has ended when the server says expired or its known expiry has been reached;
         * with expires 1000, currentTime 1000 already counts as ended. A ready download with
         * expires 0 never ends by time.
         */
        boolean ended(long currentTime) {
            return "expired".equals(state) || (expires > 0L && currentTime >= expires);
        }
    }

    /**
     * One purchased entry; the same constructor reads either an items element or the order object
     * itself, so both shapes must supply id, name and amount.
     */
    static final class Line {
        final String id;
        final String productId;
        final String name;
        final long amount;
        final Download download;
        final String deliveryFormat;

        Line(JSONObject source) throws Exception {
            id = id(source, "id");
            productId = product(source);
            name = name(source);
            amount = cents(source);
            // optJSONObject yields null for an absent or non-object download, which Download maps
            // to its ready default.
            download = new Download(source.optJSONObject("download"));
            deliveryFormat = NativeDeliveryFormat.normalize(source.optString("deliveryFormat"));
        }
    }

    static final class Order {
        final JSONObject json;
        final String id;
        final String name;
        final long amount;
        final String status;
        final String paymentClient;
        final String paymentEntryRequires;
        final String paymentType;
        final String source;
        final long points;
        final long created;
        final long paymentUntil;
        final long orderUntil;
        final boolean expired;
        final boolean test;
        final String payURL;
        final String qrURL;
        final boolean combined;
        final List<Line> lines;
        final String fingerprint;

        Order(JSONObject source) throws Exception {
            // Re-parsing the string gives this order its own JSON object, so later edits to the
            // caller's object leave json and the fingerprint unchanged.
            json = new JSONObject(source.toString());
            id = id(json, "id");
            name = name(json);
            amount = cents(json);
            status = json.getString("status");
            if (!Arrays.asList("pending", "payment_error", "paid", "refunded", "refund_pending",
                "refund_review", "refund_failed", "closed", "cancelled").contains(status)) {
                throw new IOException("unknown order status");
            }
            // An absent paymentClient defaults to legacy. An empty paymentEntryRequires means no
            // separate entry origin; any other value must be one of the three origins.
            paymentClient = json.optString("paymentClient", "legacy");
            paymentEntryRequires = json.optString("paymentEntryRequires", "");
            if (!Arrays.asList("native", "web", "legacy").contains(paymentClient)
                || (!paymentEntryRequires.isEmpty() && !Arrays.asList("native", "web", "legacy").contains(paymentEntryRequires))) {
                throw new IOException("invalid payment origin");
            }
            paymentType = json.optString("paymentType");
            this.source = json.optString("source");
            points = json.optLong("pointsCost");
            created = json.optLong("createdAt");
            paymentUntil = json.optLong("paymentEntryExpiresAt");
            orderUntil = json.optLong("orderExpiresAt");
            expired = json.optBoolean("expired");
            test = json.optBoolean("test");
            payURL = address(json.optString("payURL"));
            qrURL = address(json.optString("qrURL"));
            var items = json.optJSONArray("items");
            // Only a non-empty items array counts as combined; a missing or empty array makes the
            // order itself the single line, so lines is never empty.
            combined = items != null && items.length() > 0;
            if (combined && items.length() > 20) {
                throw new IOException("too many order items");
            }
            var parsedLines = new ArrayList<Line>();
            var lineIds = new HashSet<String>();
            if (combined) {
                for (int i = 0; i < items.length(); i++) {
                    var line = new Line(items.getJSONObject(i));
                    // Line ids must be unique within one order; lines in different orders are not
                    // compared.
                    if (!lineIds.add(line.id)) {
                        throw new IOException("duplicate line");
                    }
                    parsedLines.add(line);
                }
            } else {
                parsedLines.add(new Line(json));
            }
            lines = Collections.unmodifiableList(parsedLines);
            // The fingerprint covers the whole copied JSON, including fields not parsed here, so
            // any change in the server data gives a different string.
            fingerprint = canonical(json);
        }

        boolean pending() {
            return "pending".equals(status) || "payment_error".equals(status);
        }

        /**
         * True only for a paid order whose every line has an ended download; because lines is
         * never empty, the loop cannot pass with nothing checked.
         */
        boolean allEnded(long currentTime) {
            if (!"paid".equals(status)) {
                return false;
            }
            for (var line : lines) {
                if (!line.download.ended(currentTime)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A pending or payment_error order is hidden once the server flags it expired or
         * orderExpiresAt is reached; an orderUntil of 0 means no deadline.
         */
        boolean hiddenPending(long currentTime) {
            return pending() && (expired || (orderUntil > 0L && currentTime >= orderUntil));
        }

        boolean welfare() {
            return "welfare".equals(paymentType) || "welfare".equals(source);
        }

        /**
         * Native-only orders get no hint. Otherwise the entry requirement wins over the client:
         * client native with entry web gives the web message, and client legacy with no entry
         * gives the legacy message.
         */
        String paymentOriginHint() {
            if (paymentEntryRequires.isEmpty() && "native".equals(paymentClient)) {
                return "";
            }
            var origin = paymentEntryRequires.isEmpty() ? paymentClient : paymentEntryRequires;
            return paymentOriginMessage(origin);
        }

        /**
         * Welfare wins over points, and points win over money; for example, points 50 gives "50
         * 积分兑换", and amount 1250 gives "¥12.50".
         */
        String cost() {
            return welfare() ? "福利领取"
                : "points".equals(paymentType) ? points + " 积分兑换"
                    : money(amount);
        }

        /**
         * Checks run in priority order: downloads all ended, then some ended, then paid and
         * downloadable, then each unpaid or refund status. Closed and cancelled fall through to
         * the last label.
         */
        String label(long currentTime) {
            if (allEnded(currentTime)) {
                return welfare() ? "领取成功 · 下载已到期" : "已付款 · 下载已到期";
            }
            if ("paid".equals(status)) {
                for (var line : lines) {
                    if (line.download.ended(currentTime)) {
                        return welfare() ? "领取成功 · 部分下载已到期" : "已付款 · 部分下载已到期";
                    }
                }
                return welfare() ? "领取成功，可下载"
                    : "points".equals(paymentType) ? "兑换成功，可下载" : "已到账，可下载";
            }
            if ("pending".equals(status)) {
                return "等待付款";
            }
            if ("payment_error".equals(status)) {
                return "支付状态待确认";
            }
            if ("refunded".equals(status)) {
                return "已退款";
            }
            // refunded is handled above, so this branch covers refund_pending, refund_review and
            // refund_failed.
            if (status.startsWith("refund")) {
                return "退款处理中";
            }
            return "订单已关闭";
        }
    }

    /**
     * The value must be exactly 32 lowercase hex characters; uppercase or dashed forms fail. The
     * same message is used when a line id is checked.
     */
    static String id(JSONObject source, String key) throws Exception {
        var value = source.getString(key);
        if (!value.matches("[a-f0-9]{32}")) {
            throw new IOException("invalid order id");
        }
        return value;
    }

    static String name(JSONObject source) throws Exception {
        var value = source.getString("name");
        if (value.isEmpty() || value.length() > 1024) {
            throw new IOException("invalid order name");
        }
        return value;
    }

    /**
     * The amount's text is shifted two decimal places, so 12.5 becomes 1250. longValueExact throws
     * on a leftover fraction such as 12.345, and the result must lie between 0 and 10,000,000,000
     * cents.
     */
    static long cents(JSONObject source) throws Exception {
        var decimal = new BigDecimal(source.get("amount").toString()).movePointRight(2);
        var value = decimal.longValueExact();
        if (value < 0 || value > 10_000_000_000L) {
            throw new IOException("invalid amount");
        }
        return value;
    }

    /**
     * Optional: empty passes; otherwise the value must be 36 characters drawn from hex digits and
     * dashes, in any arrangement.
     */
    static String product(JSONObject source) throws Exception {
        var value = source.optString("productId", "");
        if (!value.isEmpty() && !value.matches("[a-fA-F0-9-]{36}")) {
            throw new IOException("invalid product id");
        }
        return value;
    }

    /**
     * Splits cents into whole units and a two-digit remainder after the yuan sign; for example,
     * 1250 gives ¥12.50 and 5 gives ¥0.05.
     */
    static String money(long amount) {
        return "\u00a5" + String.format(Locale.ROOT, "%d.%02d", amount / 100, amount % 100);
    }

    /**
     * Keeps a URL only if it parses, uses https, has a host and carries no user-info; anything
     * else, including an empty string, becomes empty.
     */
    static String address(String value) {
        try {
            var uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null
                ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Any origin other than web or native, such as legacy, gets the last message.
     */
    static String paymentOriginMessage(String origin) {
        return "web".equals(origin) ? "这笔待付款订单从网页发起，请回网页继续付款；不会另建订单"
            : "native".equals(origin) ? "这笔待付款订单从 App 发起，请回 App 继续付款；不会另建订单"
                : "这笔旧订单未记录支付来源，请先回原发起端核对；不会另建订单";
    }

    /**
     * Recognises exactly the three texts paymentOriginMessage can produce, by string equality.
     */
    static boolean isPaymentOriginMessage(String message) {
        return paymentOriginMessage("native").equals(message)
            || paymentOriginMessage("web").equals(message)
            || paymentOriginMessage("legacy").equals(message);
    }

    /**
     * Caps a batch at 5,000 orders. One invalid order or a repeated order id aborts the whole
     * parse; nothing is skipped.
     */
    static List<Order> parse(JSONArray source) throws Exception {
        if (source.length() > 5_000) {
            throw new IOException("too many orders");
        }
        var result = new ArrayList<Order>();
        var ids = new HashSet<String>();
        for (int i = 0; i < source.length(); i++) {
            var order = new Order(source.getJSONObject(i));
            if (!ids.add(order.id)) {
                throw new IOException("duplicate order");
            }
            result.add(order);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Serializes recursively with object keys sorted, so equal content gives an equal string
     * whatever the key order; array order is kept. Every member is followed by a comma, so
     * {"b":1,"a":[true]} gives {"a":[true,],"b":1,}, which serves for comparison rather than as
     * JSON.
     */
    static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject objectValue) {
            var names = new ArrayList<String>();
            objectValue.keys().forEachRemaining(names::add);
            Collections.sort(names);
            var builder = new StringBuilder("{");
            for (var name : names) {
                builder.append(JSONObject.quote(name)).append(':')
                    .append(canonical(objectValue.get(name))).append(',');
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray arrayValue) {
            var builder = new StringBuilder("[");
            for (int i = 0; i < arrayValue.length(); i++) {
                builder.append(canonical(arrayValue.get(i))).append(',');
            }
            return builder.append(']').toString();
        }
        if (value instanceof String stringValue) {
            return JSONObject.quote(stringValue);
        }
        // Numbers, booleans and JSONObject.NULL fall through to String.valueOf, so the NULL marker
        // becomes null.
        return String.valueOf(value);
    }
}
