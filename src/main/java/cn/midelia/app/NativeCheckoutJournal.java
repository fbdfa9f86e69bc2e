/*
 * An immutable record, per owner, of submitted checkout baskets that are not yet consumed, keyed
 * by a canonical basket string. Each entry holds the request id sent with the checkout, an
 * optional quoted point price, and, once known, the order that came back. prepare, completed,
 * rejected and finish each return a new journal instead of changing this one. json and parse read
 * and write the version-1 layout, while migrate builds entries from a flat basket-to-request-id
 * object. The constructors validate their input, so a malformed basket, quote or order throws
 * instead of producing an entry.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCheckoutJournal {
  static final class Entry {
    final String basket;
    final String requestId;
    final NativeOrderData.Order order;
    final long expectedPoints;
    Entry(String basket, String requestId, NativeOrderData.Order order) throws Exception {
      this(basket, requestId, order, -1);
    }
    Entry(String basket, String requestId, NativeOrderData.Order order, long expectedPoints) throws Exception {
      // The basket must already be in canonical form: "b,a" re-keys to "a,b" and is rejected, and
      // the -1 limit keeps empty trailing pieces so that "a," is rejected too.
      if (!basket.equals(key(Arrays.asList(basket.split(",", -1))))) {
        throw new IllegalArgumentException("checkout basket");
      }
      // -1 means no quote; zero, other negatives and anything above 1,000,000 are rejected.
      if (expectedPoints < -1 || expectedPoints == 0 || expectedPoints > 1_000_000) {
        throw new IllegalArgumentException("checkout quote");
      }
      this.basket = basket;
      this.requestId = NativeCartJournal.identifier(requestId);
      this.order = order;
      this.expectedPoints = expectedPoints;
      // An attached order must list exactly the basket's products and acknowledge this request id.
      if (order != null) validate(order, basket, requestId);
    }
    /**
     * The basket is not written here because json uses it as this entry's key in the outer object.
     */
    JSONObject json() throws Exception {
      JSONObject value = new JSONObject().put("requestId", requestId);
      if (expectedPoints >= 0) value.put("expectedPoints", expectedPoints);
      if (order != null) value.put("order", order.json);
      return value;
    }
  }

  final long owner;
  final Map<String, Entry> entries;

  private NativeCheckoutJournal(long owner, Map<String, Entry> entries) {
    // 9,007,199,254,740,991 is 2^53 − 1, the largest integer a JSON number held as a double keeps
    // exactly.
    if (owner <= 0 || owner > 9_007_199_254_740_991L) throw new IllegalArgumentException("checkout owner");
    this.owner = owner;
    // The map is copied and wrapped, so later changes to the caller's map cannot reach this
    // journal, and insertion order is preserved.
    this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
  }

  /**
   * Builds the basket key: ids are normalized, sorted by the TreeSet and joined with commas. For
   * ids that normalize to themselves, [b, a] gives "a,b", and two ids that normalize to the same
   * value throw.
   */
  static String key(List<String> products) {
    if (products == null || products.isEmpty() || products.size() > 20) {
      throw new IllegalArgumentException("请选择1至20件作品");
    }
    TreeSet<String> unique = new TreeSet<>();
    for (String product : products) {
      String normalized = NativeCartJournal.identifier(product);
      if (!unique.add(normalized)) throw new IllegalArgumentException("duplicate checkout product");
    }
    return String.join(",", unique);
  }

  static NativeCheckoutJournal empty(long owner) {
    return new NativeCheckoutJournal(owner, Collections.emptyMap());
  }

  static NativeCheckoutJournal migrate(long owner, JSONObject value) throws Exception {
    // The 1000 cap matches the limit that prepare enforces.
    if (value == null || value.length() > 1000) {
      throw new IllegalArgumentException("checkout export unavailable");
    }
    LinkedHashMap<String, Entry> migrated = new LinkedHashMap<>();
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) {
      String basket = keys.next();
      // Migrated entries carry only a request id, with no order and no quote.
      migrated.put(basket, new Entry(basket, value.getString(basket), null));
    }
    return new NativeCheckoutJournal(owner, migrated);
  }

  static NativeCheckoutJournal parse(long expectedOwner, JSONObject value) throws Exception {
    // Both version and owner must match, so a file that parses but records another owner is
    // refused.
    if (NativeCartJournal.integer(value.get("version")) != 1 || NativeCartJournal.integer(value.get("owner")) != expectedOwner) {
      throw new IllegalArgumentException("checkout owner/version");
    }
    JSONObject stored = value.getJSONObject("entries");
    if (stored.length() > 1000) throw new IllegalArgumentException("checkout size");
    LinkedHashMap<String, Entry> parsed = new LinkedHashMap<>();
    Iterator<String> keys = stored.keys();
    while (keys.hasNext()) {
      String basket = keys.next();
      JSONObject item = stored.getJSONObject(basket);
      // An absent quote is read back as -1, matching how json omits it.
      long expectedPoints = item.has("expectedPoints") ? NativeCartJournal.integer(item.get("expectedPoints")) : -1;
      Entry entry = new Entry(basket, item.getString("requestId"), item.has("order")
          ? new NativeOrderData.Order(item.getJSONObject("order")) : null, expectedPoints);
      parsed.put(basket, entry);
    }
    return new NativeCheckoutJournal(expectedOwner, parsed);
  }

  NativeCheckoutJournal prepare(String basket) throws Exception {
    return prepare(basket, -1);
  }

  NativeCheckoutJournal prepare(String basket, long expectedPoints) throws Exception {
    Entry existing = entries.get(basket);
    if (existing != null) {
      // Reusing an open basket is allowed only with the same quote; a different quote throws
      // instead of reusing the old request id.
      if (existing.expectedPoints != expectedPoints) throw new IllegalArgumentException("unresolved quote changed");
      return this;
    }
    if (entries.size() >= 1000) {
      throw new IllegalArgumentException("checkout receipts full");
    }
    LinkedHashMap<String, Entry> next = new LinkedHashMap<>(entries);
    // Each new basket gets a fresh random request id.
    next.put(basket, new Entry(basket, UUID.randomUUID().toString(), null, expectedPoints));
    return new NativeCheckoutJournal(owner, next);
  }

  NativeCheckoutJournal completed(String basket, NativeOrderData.Order order) throws Exception {
    Entry existing = entries.get(basket);
    if (existing == null) throw new IllegalArgumentException("missing checkout receipt");
    LinkedHashMap<String, Entry> next = new LinkedHashMap<>(entries);
    // Keeps the request id and quote, and the Entry constructor checks the order against both.
    next.put(basket, new Entry(basket, existing.requestId, order, existing.expectedPoints));
    return new NativeCheckoutJournal(owner, next);
  }

  NativeCheckoutJournal rejected(String basket, String requestId) {
    Entry existing = entries.get(basket);
    // Removes only an entry with no order yet and the same request id.
    if (existing == null || existing.order != null || !existing.requestId.equals(requestId)) {
      throw new IllegalArgumentException("unconfirmed rejection");
    }
    LinkedHashMap<String, Entry> next = new LinkedHashMap<>(entries);
    next.remove(basket);
    return new NativeCheckoutJournal(owner, next);
  }

  NativeCheckoutJournal finish(String basket, String requestId) {
    Entry existing = entries.get(basket);
    // An absent basket returns this journal unchanged, so repeating finish does nothing; removal
    // otherwise needs a recorded order with a matching id.
    if (existing == null) return this;
    if (existing.order == null || !existing.requestId.equals(requestId)) {
      throw new IllegalArgumentException("unconfirmed checkout consumer");
    }
    LinkedHashMap<String, Entry> next = new LinkedHashMap<>(entries);
    next.remove(basket);
    return new NativeCheckoutJournal(owner, next);
  }

  static void validate(NativeOrderData.Order order, String basket, String requestId) throws Exception {
    ArrayList<String> products = new ArrayList<>();
    for (NativeOrderData.Line line : order.lines) products.add(line.productId);
    if (!key(products).equals(basket)) throw new IllegalArgumentException("foreign checkout basket");
    JSONArray receipts = order.json.getJSONArray("checkoutRequestIds");
    boolean seen = false;
    // Scans every acknowledged id; a single match is enough.
    for (int index = 0; index < receipts.length(); index++) {
      if (requestId.equals(receipts.getString(index))) seen = true;
    }
    if (!seen) throw new IllegalArgumentException("missing checkout acknowledgement");
  }

  JSONObject json() throws Exception {
    JSONObject stored = new JSONObject();
    for (Entry entry : entries.values()) stored.put(entry.basket, entry.json());
    return new JSONObject().put("version", 1).put("owner", owner).put("entries", stored);
  }
}
