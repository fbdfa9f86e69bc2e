/*
 * Builds a JSON navigation snapshot from the session and the cart, orders and points stores, using
 * store data only when its owner matches the session owner and otherwise reporting empty, null or
 * false.
 */
package cn.midelia.app;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeNavigationState {
  static JSONObject snapshot(NativeSession.Snapshot session, NativeCartStore cartStore,
      NativeOrdersStore orders, NativePointsStore points, JSONObject announcement,
      long mineUserId, boolean mineVerified, boolean updateAvailable) throws JSONException {
    long owner = session.owner();
    // The state is known when there is a signed-in owner or the session check finished as a guest.
    boolean truth = owner > 0L || session.checked;
    // An unconfirmed cart reports an empty list and a null count rather than zero.
    boolean cartTruth = truth && cartStore.owner() == owner && cartStore.ready();
    boolean ordersTruth = owner > 0L && orders.owner() == owner;
    List<String> cart = cartTruth ? cartStore.ids() : Collections.emptyList();
    int reminders = 0;
    // Counts lines, not orders: ready downloads in non-test paid orders, so orders with 2 and 1
    // ready lines give 3.
    if (ordersTruth) {
      for (NativeOrderData.Order order : orders.orders()) {
        if (!order.test && order.status.equals("paid")) {
          for (NativeOrderData.Line line : order.lines) {
            if (line.download.state.equals("ready")) reminders++;
          }
        }
      }
    }
    JSONObject state = new JSONObject()
        .put("owner", owner > 0L ? "user:" + owner : "guest")
        .put("sessionState", sessionState(session))
        .put("cart", new JSONArray(cart))
        .put("cartCount", cartTruth ? cart.size() : JSONObject.NULL)
        .put("cartReady", cartTruth && cartStore.verified())
        .put("orders", reminders > 0)
        .put("orderReminderCount", reminders)
        .put("mine", owner > 0L && mineUserId == owner && mineVerified)
        .put("update", updateAvailable);
    // Points and announcement are re-parsed from their text, so the snapshot does not share those
    // objects.
    NativePointsData pointsData = owner > 0L && points.owner() == owner ? points.value() : null;
    return state
        .put("points", pointsData == null ? JSONObject.NULL : new JSONObject(pointsData.json.toString()))
        .put("announcement", announcement == null ? JSONObject.NULL : new JSONObject(announcement.toString()));
  }

  static String sessionState(NativeSession.Snapshot session) {
    // Checks run in priority order; a non-empty message turns an otherwise unclassified session
    // into unavailable, an empty one into checking.
    if (session.verified) return "verified";
    if (session.busy) return "checking";
    if (session.expired) return "expired";
    if (session.checked && session.user == null) return "guest";
    return session.message.isEmpty() ? "checking" : "unavailable";
  }
}
