/*
 * Checks a storage export produced by the script and converts it into cart and checkout journals
 * for one owner. Owners must lie between 0 and 2^53−1. The export must be complete, be version 1,
 * name the same owner, and hold only the expected keys. Owner 0 reads only the guest basket and
 * gets no checkout journal.
 */
package cn.midelia.app;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeLegacySnapshot
{
    static final int MAX_CHARS = 8_388_608;

    final long owner;
    final NativeCartJournal cart;
    final NativeCheckoutJournal checkout;

    private NativeLegacySnapshot(long owner, NativeCartJournal cart,
                                 NativeCheckoutJournal checkout)
    {
        this.owner = owner;
        this.cart = cart;
        this.checkout = checkout;
    }

    /**
     * Owner 0 maps to "manhui-cart-guest", and owner 42 maps to "manhui-cart-42".
     */
    static String basket(long owner)
    {
        return "manhui-cart-" + (owner == 0 ? "guest" : Long.toString(owner));
    }

    static String prefix(long owner)
    {
        return "manhui-account-cart-v1:" + owner + ":";
    }

    static String receipts(long owner)
    {
        return "manhui-checkout-intents-" + owner;
    }

    /**
     * 9_007_199_254_740_991 is 2^53−1, the largest integer a JavaScript number holds exactly, so
     * the id written into the script and compared in the export stays exact.
     */
    static void owner(long value)
    {
        if (value < 0 || value > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("legacy owner");
        }
    }

    static NativeLegacySnapshot parse(long owner, JSONObject root) throws Exception
    {
        owner(owner);
        // complete must be exactly Boolean true, and the serialized export may be at most
        // MAX_CHARS characters.
        if (root == null || root.toString().length() > MAX_CHARS ||
            !Boolean.TRUE.equals(root.get("complete")) ||
            NativeCartJournal.integer(root.get("version")) != 1 ||
            NativeCartJournal.integer(root.get("owner")) != owner) {
            throw new IllegalArgumentException("incomplete legacy export");
        }

        JSONObject values = root.getJSONObject("values");
        // 1027 allows 1024 op keys, which is the script's own count limit, plus the basket, meta
        // and receipts keys.
        if (values.length() > 1_027) {
            throw new IllegalArgumentException("legacy size");
        }

        JSONArray operations = new JSONArray();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = values.get(key);
            // Every value must be a string or JSON null, where null marks a storage item that was
            // absent.
            if (key.length() > 256 ||
                !(value == JSONObject.NULL || value instanceof String)) {
                throw new IllegalArgumentException("legacy value");
            }
            if (key.equals(basket(owner))) {
                continue;
            }
            if (owner > 0 &&
                (key.equals(prefix(owner) + "meta") ||
                 key.equals(receipts(owner)))) {
                continue;
            }
            // Op entries must be present and must parse as JSON objects. Any other key rejects the
            // whole export.
            if (owner > 0 && key.startsWith(prefix(owner) + "op:")) {
                if (value == JSONObject.NULL) {
                    throw new IllegalArgumentException("foreign legacy key");
                }
                operations.put(new JSONObject()
                    .put("key", key)
                    .put("value", new JSONObject((String) value)));
                continue;
            }
            throw new IllegalArgumentException("foreign legacy key");
        }

        // get requires the key, so an export without the basket key fails. A null basket becomes
        // an empty array.
        Object basket = values.get(basket(owner));
        JSONArray base = basket == JSONObject.NULL
            ? new JSONArray()
            : new JSONArray((String) basket);
        JSONObject meta = null;
        NativeCheckoutJournal migratedCheckout = null;
        // Only positive owners carry meta and receipts. Absent meta is passed to the cart
        // migration as null, and absent receipts become an empty object.
        if (owner > 0) {
            Object metaValue = values.get(prefix(owner) + "meta");
            if (metaValue != JSONObject.NULL) {
                meta = new JSONObject((String) metaValue);
            }
            Object receiptValue = values.get(receipts(owner));
            JSONObject receipts = receiptValue == JSONObject.NULL
                ? new JSONObject()
                : new JSONObject((String) receiptValue);
            migratedCheckout = NativeCheckoutJournal.migrate(owner, receipts);
        }

        return new NativeLegacySnapshot(owner,
            NativeCartJournal.migrate(owner, meta, operations, base),
            migratedCheckout);
    }

    /**
     * Builds a self-invoking script for the page. It checks the page origin, reads the basket and,
     * for positive owners, meta, receipts and the sorted op keys. Key and value lengths count
     * toward MAX_CHARS. Any thrown error returns complete:false with the failing phase, which
     * parse rejects.
     */
    static String script(long owner)
    {
        owner(owner);
        return "(()=>{let phase='origin';try{if(window.origin!=='https://shop.example')"
            + "throw Error('origin');phase='storage';const o=" + owner
            + ",s=localStorage,v=Object.create(null),p='manhui-account-cart-v1:'+o+':';"
            + "let size=0;const read=k=>{const x=s.getItem(k);size+=k.length+(x===null?0:x.length);"
            + "if(size>" + MAX_CHARS + "||k.length>256)throw Error('size');v[k]=x;};"
            + "read('manhui-cart-'+(o===0?'guest':o));if(o>0){read(p+'meta');"
            + "read('manhui-checkout-intents-'+o);const keys=[];for(let i=0;i<s.length;i++){"
            + "const k=s.key(i);if(k&&k.startsWith(p+'op:'))keys.push(k);}"
            + "if(keys.length>1024)throw Error('count');keys.sort().forEach(read);}return {"
            + "version:1,owner:o,complete:true,values:v};}catch(e){return {version:1,owner:"
            + owner + ",complete:false,phase:phase};}})()";
    }
}
