/*
 * Keeps a per-owner cart as an immutable snapshot: a confirmed base list plus a queue of pending
 * set and import operations, which the constructor replays into the visible id list. Snapshots
 * come from parse (cached JSON), migrate (legacy per-key entries) or empty. set, mergeGuest and
 * purchased queue operations or add receipts, while batch, body and confirmed send queued
 * operations to the server and fold its reply back into the base. Owner 0 is a guest cart that
 * keeps its ids directly in base with no queue, checkout markers or merge receipt, and raises its
 * revision on each change. json writes the same shape that parse reads.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 购物车日志的不可变快照；每次修改都返回一个新实例。 */
final class NativeCartJournal {
  /**
   * Lowercase hex in 8-4-4-4-12 groups; UUID.randomUUID().toString() produces this form, so
   * generated operation ids always pass identifier.
   */
  static final String UUID_PATTERN = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
  final long owner;
  final long revision;
  /**
   * Ids as last confirmed by the server, or the whole cart for a guest; pending operations are not
   * applied here.
   */
  final List<String> base;
  final List<Operation> operations;
  final Map<String, String> checkouts;
  final GuestMerge guestMerge;
  /**
   * Visible cart derived from base plus every queued operation, newest additions first.
   */
  final List<String> ids;

  private NativeCartJournal(long owner, long revision, List<String> base, List<Operation> operations) {
    this(owner, revision, base, operations, Collections.emptyMap());
  }

  private NativeCartJournal(long owner, long revision, List<String> base, List<Operation> operations,
      Map<String, String> checkouts) {
    this(owner, revision, base, operations, checkouts, null);
  }

  private NativeCartJournal(long owner, long revision, List<String> base, List<Operation> operations,
      Map<String, String> checkouts, GuestMerge guestMerge) {
    this.guestMerge = guestMerge;
    this.checkouts = Collections.unmodifiableMap(new LinkedHashMap<>(checkouts));
    this.owner = owner;
    this.revision = revision;
    this.base = Collections.unmodifiableList(new ArrayList<>(base));
    this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
    // Replay rules: an import appends only ids not already present and keeps existing positions; a
    // set with present moves the id to the front; a set without present removes it. Example: base
    // [a,b], then set c true gives [c,a,b], then import [b,d] gives [c,a,b,d].
    LinkedHashSet<String> visible = new LinkedHashSet<>(base);
    for (Operation operation : operations) {
      if (operation.kind.equals("import")) visible.addAll(operation.imports);
      else if (operation.present) {
        visible.remove(operation.id);
        LinkedHashSet<String> head = new LinkedHashSet<>();
        head.add(operation.id);
        head.addAll(visible);
        visible = head;
      } else visible.remove(operation.id);
    }
    ids = Collections.unmodifiableList(new ArrayList<>(visible));
  }

  static String identifier(Object value) {
    // matches needs the whole string to fit the pattern, so a UUID with extra characters or
    // uppercase hex is rejected.
    if (!(value instanceof String) || !((String) value).matches(UUID_PATTERN)) throw new IllegalArgumentException("cart identifier");
    return (String) value;
  }

  static String receiptIdentifier(String value) {
    // A redemption receipt is "redeem-" followed by a UUID; the 7 prefix characters are skipped
    // for the check, but the prefixed value is what gets returned and stored.
    if (value != null && value.startsWith("redeem-")) {
      identifier(value.substring(7));
      return value;
    }
    return identifier(value);
  }

  static long integer(Object value) {
    if (!(value instanceof Number)) throw new IllegalArgumentException("cart number");
    double number = ((Number) value).doubleValue();
    // 9007199254740991 is 2^53-1, the largest integer a double holds exactly. NaN, infinities,
    // negatives and fractions such as 1.5 all fail here.
    if (!Double.isFinite(number) || number < 0 || number > 9007199254740991D || number != (long) number) {
      throw new IllegalArgumentException("cart number");
    }
    return (long) number;
  }

  static List<String> identifiers(JSONArray values, int max) throws Exception {
    // The limit applies to raw entries before duplicates collapse, so 101 entries are rejected
    // even if only 50 of them are distinct.
    if (values.length() > max) throw new IllegalArgumentException("cart length");
    LinkedHashSet<String> result = new LinkedHashSet<>();
    // Duplicates keep the position of their first occurrence.
    for (int index = 0; index < values.length(); index++) result.add(identifier(values.get(index)));
    return new ArrayList<>(result);
  }

  static NativeCartJournal empty(long owner) {
    if (owner < 0 || owner > 9007199254740991L) throw new IllegalArgumentException("owner");
    return new NativeCartJournal(owner, 0, Collections.emptyList(), Collections.emptyList());
  }

  static NativeCartJournal parse(long owner, JSONObject value) throws Exception {
    // A cache written for another account or format version is rejected rather than adopted.
    if (integer(value.get("version")) != 1 || integer(value.get("owner")) != owner) {
      throw new IllegalArgumentException("cart cache owner/version");
    }
    long revision = integer(value.get("revision"));
    List<String> ids = identifiers(value.getJSONArray("ids"), 100);
    JSONArray operations = value.getJSONArray("ops");
    if (operations.length() > 1024) throw new IllegalArgumentException("cart queue length");
    ArrayList<Operation> result = new ArrayList<>();
    HashSet<String> seen = new HashSet<>();
    for (int index = 0; index < operations.length(); index++) {
      Operation operation = new Operation(operations.getJSONObject(index));
      // confirmed removes operations by opId, so two operations sharing an id would be
      // acknowledged together.
      if (!seen.add(operation.opId)) throw new IllegalArgumentException("duplicate operation receipt");
      result.add(operation);
    }
    LinkedHashMap<String, String> checkouts = new LinkedHashMap<>();
    if (value.has("checkouts")) {
      JSONObject records = value.getJSONObject("checkouts");
      if (records.length() > 1000) throw new IllegalArgumentException("checkout markers full");
      Iterator<String> ordersSeq = records.keys();
      while (ordersSeq.hasNext()) {
        // Marker keys must be order UUIDs or redeem- receipts.
        String key = receiptIdentifier(ordersSeq.next());
        String basket = records.getString(key);
        // The stored basket must already be canonical: split with -1 keeps empty pieces, so "a,,b"
        // or a trailing comma fails identifier, and basketKey sorts and rejects duplicates, so an
        // unsorted basket no longer matches itself.
        if (!basket.equals(basketKey(Arrays.asList(basket.split(",", -1))))) {
          throw new IllegalArgumentException("checkout marker basket");
        }
        checkouts.put(key, basket);
      }
    }
    GuestMerge merge = value.has("guestMerge") ? new GuestMerge(value.getJSONObject("guestMerge")) : null;
    // A guest cache may hold only ids.
    if (owner == 0 && (!result.isEmpty() || !checkouts.isEmpty() || merge != null)) {
      throw new IllegalArgumentException("guest operation queue");
    }
    return new NativeCartJournal(owner, revision, ids, result, checkouts, merge);
  }

  static NativeCartJournal migrate(long owner, JSONObject metadata, JSONArray legacy, JSONArray pendingIds) throws Exception {
    if (legacy.length() > 1024) throw new IllegalArgumentException("cart queue length");
    List<String> pending = identifiers(pendingIds, 100);
    // A guest has no legacy account data; its pending ids become the base directly.
    if (owner == 0) {
      if (metadata != null || legacy.length() != 0) throw new IllegalArgumentException("guest account data");
      return new NativeCartJournal(0, 0, pending, Collections.emptyList());
    }
    ArrayList<JSONObject> sorted = new ArrayList<>();
    for (int index = 0; index < legacy.length(); index++) {
      JSONObject entry = legacy.getJSONObject(index);
      // Each legacy key must carry this owner's number, so entries from another account cannot be
      // replayed here.
      if (!entry.getString("key").startsWith("manhui-account-cart-v1:" + owner + ":op:")) {
        throw new IllegalArgumentException("foreign legacy operation");
      }
      sorted.add(entry);
    }
    // Legacy operations are replayed in the string order of their keys.
    sorted.sort(Comparator.comparing(entry -> entry.optString("key")));
    JSONArray operations = new JSONArray();
    for (JSONObject entry : sorted) operations.put(entry.getJSONObject("value"));
    // Pending ids become an import operation only when no metadata exists; the new journal then
    // starts empty at revision 0.
    if (metadata == null) {
      if (!pending.isEmpty()) {
        operations.put(new JSONObject().put("opId", UUID.randomUUID().toString())
            .put("kind", "import").put("ids", new JSONArray(pending)));
      }
      metadata = new JSONObject().put("version", 1).put("owner", owner).put("revision", 0).put("ids", new JSONArray());
    }
    // Round-tripping through toString copies metadata, so adding "ops" leaves the caller's object
    // unchanged; parse then applies all of its validation.
    return parse(owner, new JSONObject(metadata.toString()).put("ops", operations));
  }

  NativeCartJournal set(String id, boolean present) throws Exception {
    identifier(id);
    // Returns the same instance when the id is already in the requested state, so repeated taps
    // queue nothing.
    if (ids.contains(id) == present) return this;
    // The 100-item limit is checked against the visible list, pending additions included.
    if (present && ids.size() >= 100) throw new IllegalArgumentException("购物车已满（100件），移除一些作品后再添加");
    if (owner == 0) {
      ArrayList<String> next = new ArrayList<>(ids);
      // Guest edits go straight into base, with new ids placed at the front to match the replay
      // order.
      if (present) next.add(0, id);
      else next.remove(id);
      return new NativeCartJournal(owner, nextGuestRevision(), next, Collections.emptyList());
    }
    // Appending is allowed while the queue holds at most 250 entries, so it can reach 251; the
    // message asks the user to finish syncing first.
    if (operations.size() > 250) throw new IllegalArgumentException("请先完成购物车同步");
    ArrayList<Operation> next = new ArrayList<>(operations);
    next.add(new Operation(new JSONObject().put("opId", UUID.randomUUID().toString())
        .put("kind", "set").put("id", id).put("present", present)));
    // Owned edits keep the revision; only a server reply advances it.
    return new NativeCartJournal(owner, revision, base, next, checkouts, guestMerge);
  }

  private long nextGuestRevision() {
    if (revision >= 9007199254740991L) throw new IllegalArgumentException("guest revision exhausted");
    return revision + 1;
  }

  NativeCartJournal mergeGuest(NativeCartJournal guest) throws Exception {
    // Only an owned journal can absorb a guest snapshot.
    if (owner <= 0 || guest.owner != 0) throw new IllegalArgumentException("guest merge owner");
    if (guest.ids.isEmpty()) return this;
    // A guest revision at or below the recorded receipt is accepted only as an exact replay of the
    // same merge, which is then a no-op.
    if (guestMerge != null && guest.revision <= guestMerge.revision) {
      if (guest.revision != guestMerge.revision || !guest.ids.equals(guestMerge.source)) {
        throw new IllegalArgumentException("stale guest snapshot");
      }
      return this;
    }
    ArrayList<String> accepted = new ArrayList<>();
    ArrayList<String> importing = new ArrayList<>();
    // Ids already in the account are accepted without importing; new ids are imported only while
    // the account stays at 100 or fewer. Example: 98 ids and a guest holding x, y, z (all new)
    // gives capacity 2, so x and y are accepted and imported and z stays in the guest cart.
    int capacity = Math.max(0, 100 - ids.size());
    for (String id : guest.ids) {
      if (ids.contains(id)) accepted.add(id);
      else if (capacity > 0) {
        accepted.add(id);
        importing.add(id);
        capacity--;
      }
    }
    // When the account is full and shares no ids with the guest, no receipt is recorded.
    if (accepted.isEmpty()) return this;
    ArrayList<Operation> next = new ArrayList<>(operations);
    if (!importing.isEmpty()) {
      if (next.size() > 250) throw new IllegalArgumentException("请先完成购物车同步");
      next.add(new Operation(new JSONObject().put("opId", UUID.randomUUID().toString())
          .put("kind", "import").put("ids", new JSONArray(importing))));
    }
    // The receipt keeps the full guest list and the accepted subset for the later consumeGuest
    // call and replay checks.
    return new NativeCartJournal(owner, revision, base, next, checkouts, new GuestMerge(guest.revision, guest.ids, accepted));
  }

  NativeCartJournal consumeGuest(NativeCartJournal expected, List<String> accepted) {
    // Called on the guest journal with the snapshot that was merged; any guest change since then,
    // or an accepted id no longer present, aborts the removal.
    if (owner != 0 || expected.owner != 0 || revision != expected.revision || !ids.equals(expected.ids) || !ids.containsAll(accepted)) {
      throw new IllegalArgumentException("guest snapshot changed");
    }
    if (accepted.isEmpty()) return this;
    ArrayList<String> next = new ArrayList<>(ids);
    next.removeAll(accepted);
    // Removing accepted ids bumps the guest revision, so the same snapshot cannot be merged twice.
    return new NativeCartJournal(0, nextGuestRevision(), next, Collections.emptyList());
  }

  static String basketKey(List<String> ids) {
    // A basket holds 1 to 20 distinct valid ids.
    if (ids == null || ids.isEmpty() || ids.size() > 20) throw new IllegalArgumentException("checkout basket");
    TreeSet<String> unique = new TreeSet<>();
    for (String id : ids) if (!unique.add(identifier(id))) throw new IllegalArgumentException("duplicate checkout product");
    // TreeSet sorts the ids, so the key does not depend on order: [b,a] and [a,b] both give "a,b".
    return String.join(",", unique);
  }

  NativeCartJournal purchased(String orderId, List<String> ids) throws Exception {
    // Both inputs are validated before the owner check.
    receiptIdentifier(orderId);
    String basket = basketKey(ids);
    if (owner <= 0) throw new IllegalArgumentException("checkout owner");
    // Reporting the same order twice is a no-op, but the same order with a different basket is an
    // error.
    if (checkouts.containsKey(orderId)) {
      if (!basket.equals(checkouts.get(orderId))) throw new IllegalArgumentException("checkout marker mismatch");
      return this;
    }
    if (checkouts.size() >= 1000) throw new IllegalArgumentException("checkout markers full");
    NativeCartJournal current = this;
    // Each purchased id is queued as a removal; set skips ids that are not in the cart, and it can
    // throw when the queue is full.
    for (String id : ids) current = current.set(id, false);
    LinkedHashMap<String, String> next = new LinkedHashMap<>(checkouts);
    next.put(orderId, basket);
    return new NativeCartJournal(owner, current.revision, current.base, current.operations, next, guestMerge);
  }

  NativeCartJournal retainCheckouts(Set<String> orderIds) {
    return retainReceipts(orderIds, false);
  }

  NativeCartJournal retainRedemptions(Set<String> receiptIds) {
    return retainReceipts(receiptIds, true);
  }

  private NativeCartJournal retainReceipts(Set<String> receiptIds, boolean redemptions) {
    LinkedHashMap<String, String> retained = new LinkedHashMap<>(checkouts);
    // Only markers of the chosen kind, redeem- receipts or plain orders, are pruned; markers of
    // the other kind are kept whatever the set holds.
    retained.keySet().removeIf(id -> id.startsWith("redeem-") == redemptions && !receiptIds.contains(id));
    // Returns the same instance when nothing was pruned.
    return retained.size() == checkouts.size() ? this : new NativeCartJournal(owner, revision, base, operations, retained, guestMerge);
  }

  List<Operation> batch() {
    // The oldest 100 operations are sent, which matches the 100-entry ack limit in confirmed.
    return new ArrayList<>(operations.subList(0, Math.min(100, operations.size())));
  }

  static JSONObject body(List<Operation> operations) throws JSONException {
    JSONArray payload = new JSONArray();
    for (Operation operation : operations) payload.put(operation.json());
    return new JSONObject().put("ops", payload);
  }

  /**
   * acknowledged must be the list batch returned for this request.
   */
  NativeCartJournal confirmed(JSONObject response, List<Operation> acknowledged) throws Exception {
    JSONObject cart = response.getJSONObject("cart");
    if (owner == 0 || integer(cart.get("owner")) != owner) throw new IllegalArgumentException("foreign cart reply");
    long returnedRevision = integer(cart.get("revision"));
    // A reply older than the local revision is refused; an equal revision is allowed.
    if (returnedRevision < revision) throw new IllegalArgumentException("stale cart revision");
    List<String> confirmed = identifiers(cart.getJSONArray("ids"), 100);
    HashSet<String> receipt = new HashSet<>();
    // With nothing sent, the ack array is not read at all.
    if (!acknowledged.isEmpty()) {
      JSONArray ack = response.getJSONArray("ack");
      if (ack.length() > 100) throw new IllegalArgumentException("cart acknowledgements");
      for (int index = 0; index < ack.length(); index++) receipt.add(identifier(ack.get(index)));
      for (Operation operation : acknowledged) {
        // Every sent operation must appear in the ack, or the whole reply is rejected and the
        // queue stays as it was.
        if (!receipt.contains(operation.opId)) throw new IllegalArgumentException("unconfirmed cart operation");
      }
    }
    HashSet<String> acknowledgedIds = new HashSet<>();
    for (Operation operation : acknowledged) acknowledgedIds.add(operation.opId);
    ArrayList<Operation> remaining = new ArrayList<>();
    // Operations queued after the batch was taken stay pending.
    for (Operation operation : operations) if (!acknowledgedIds.contains(operation.opId)) remaining.add(operation);
    // Ids the server kept stay in local visible order, then server ids not known locally are
    // appended in server order. Example: local [c,a] and server [a,c,e] give [c,a,e].
    ArrayList<String> nextBase = new ArrayList<>();
    for (String id : ids) if (confirmed.contains(id)) nextBase.add(id);
    for (String id : confirmed) if (!nextBase.contains(id)) nextBase.add(id);
    // Returns the same instance when revision, base and queue are all unchanged.
    if (returnedRevision == revision && nextBase.equals(base) && remaining.size() == operations.size()) return this;
    return new NativeCartJournal(owner, returnedRevision, nextBase, remaining, checkouts, guestMerge);
  }

  JSONObject json() throws JSONException {
    JSONArray queue = new JSONArray();
    for (Operation operation : operations) queue.put(operation.json());
    // base is written rather than ids, so pending operations are replayed again after parse;
    // checkouts is always written, even when empty.
    JSONObject result = new JSONObject().put("version", 1).put("owner", owner)
        .put("revision", revision).put("ids", new JSONArray(base)).put("ops", queue)
        .put("checkouts", new JSONObject(checkouts));
    if (guestMerge != null) result.put("guestMerge", guestMerge.json());
    return result;
  }

  /**
   * Receipt of the last merged guest snapshot: its revision, its full id list and the ids the
   * account accepted.
   */
  static final class GuestMerge {
    final long revision;
    final List<String> source;
    final List<String> accepted;

    GuestMerge(long revision, List<String> source, List<String> accepted) {
      this.revision = revision;
      this.source = Collections.unmodifiableList(new ArrayList<>(source));
      this.accepted = Collections.unmodifiableList(new ArrayList<>(accepted));
    }

    GuestMerge(JSONObject value) throws Exception {
      this(integer(value.get("revision")), identifiers(value.getJSONArray("source"), 100),
          identifiers(value.getJSONArray("accepted"), 100));
      // A stored receipt must name at least one accepted id, and every accepted id must come from
      // the source list.
      if (source.isEmpty() || accepted.isEmpty() || !source.containsAll(accepted)) {
        throw new IllegalArgumentException("guest merge receipt");
      }
    }

    JSONObject json() throws JSONException {
      return new JSONObject().put("revision", revision).put("source", new JSONArray(source)).put("accepted", new JSONArray(accepted));
    }
  }

  /**
   * Queued change: "set" adds or removes one id, and "import" appends a list of ids.
   */
  static final class Operation {
    final String opId;
    final String kind;
    final String id;
    final boolean present;
    final List<String> imports;

    Operation(JSONObject value) throws Exception {
      opId = identifier(value.get("opId"));
      kind = value.getString("kind");
      if (kind.equals("set")) {
        id = identifier(value.get("id"));
        Object state = value.get("present");
        // present must be a JSON boolean; the string "true" or a number is rejected.
        if (!(state instanceof Boolean)) throw new IllegalArgumentException("operation present");
        present = (Boolean) state;
        imports = Collections.emptyList();
      } else if (kind.equals("import")) {
        // Imports leave id empty and present false; the replay checks kind first, so these values
        // are never read.
        id = "";
        present = false;
        imports = Collections.unmodifiableList(identifiers(value.getJSONArray("ids"), 100));
      } else throw new IllegalArgumentException("operation kind");
    }

    JSONObject json() throws JSONException {
      JSONObject result = new JSONObject().put("opId", opId).put("kind", kind);
      // Writes only the fields of its kind, so the output passes back through the constructor
      // unchanged.
      return kind.equals("import") ? result.put("ids", new JSONArray(imports)) : result.put("id", id).put("present", present);
    }
  }
}
