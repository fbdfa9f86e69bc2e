// Stand-in for the store server (tests and the start only): the catalogue (/api/catalog) from products.json and
// placeholder preview JPEGs (/api/preview/preview/<id>.jpg), drawn as one solid colour each. Authors and dates
// are kept for search, categories and sorting; the app reads neither from a product.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Catalog implements Area {
    private static final String PREVIEW = "https://app-server.example/api/preview/preview/";
    private static final int PAGE_SIZE = 6;
    private final List<JSONObject> products = new ArrayList<>();
    private final Map<String, Color> previewColors = new HashMap<>();
    private final Map<String, byte[]> previewBytes = new HashMap<>();
    private final Map<String, String> authors = new HashMap<>();
    private final Map<String, String> dates = new HashMap<>();

    Catalog() {
        try (InputStream in = Catalog.class.getResourceAsStream("products.json")) {
            JSONArray source = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
            for (int i = 0; i < source.length(); i++) {
                JSONObject raw = source.getJSONObject(i);
                String id = raw.getString("id");
                Color color = Color.decode(raw.getString("color"));
                JSONArray previews = new JSONArray();
                previewColors.put(id, color);
                for (int n = 1; n <= raw.getInt("previewCount"); n++) {
                    String previewId = UUID.nameUUIDFromBytes((id + "/" + n).getBytes(StandardCharsets.UTF_8)).toString();
                    previewColors.put(previewId, color.darker());
                    previews.put(PREVIEW + previewId + ".jpg");
                }
                raw.remove("color");
                raw.remove("previewCount");
                authors.put(id, (String) raw.remove("author"));
                dates.put(id, (String) raw.remove("created"));
                products.add(raw.put("cover", PREVIEW + id + ".jpg").put("previews", previews).put("delivery", "zip"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("products.json", e);
        }
    }

    /** A copy of the product the catalogue serves, or null. */
    JSONObject product(String id) throws Exception {
        for (JSONObject product : products) if (product.getString("id").equals(id)) return new JSONObject(product.toString());
        return null;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (call.path.startsWith("/api/preview/preview/") && "GET".equals(call.method)) {
            String id = call.path.substring("/api/preview/preview/".length()).replace(".jpg", "");
            Color color = previewColors.get(id);
            if (color == null) call.error(404, "NOT_FOUND", "图片不存在");
            else call.replyBytes(200, "image/jpeg", previewBytes.computeIfAbsent(id, key -> jpeg(color)));
            return true;
        }
        if (!call.get("/api/catalog")) return false;
        String media = call.query.getOrDefault("mediaType", "image");
        if (call.query.containsKey("ids")) {
            JSONArray found = new JSONArray();
            for (String id : new LinkedHashSet<>(List.of(call.query.get("ids").split(",")))) {
                JSONObject product = product(id.toLowerCase(Locale.ROOT));
                if (product != null) found.put(product);
            }
            call.reply(200, new JSONObject().put("products", found));
            return true;
        }
        if ("categories".equals(call.query.get("mode"))) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (JSONObject product : products) if (product.getString("mediaType").equals(media)) names.add(authors.get(product.getString("id")));
            call.reply(200, new JSONObject().put("mediaType", media).put("categories", new JSONArray(names)));
            return true;
        }
        String q = call.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String author = "authors".equals(call.query.get("facet")) ? call.query.getOrDefault("value", "") : null;
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject product : products) {
            String by = authors.get(product.getString("id"));
            String text = (product.getString("name") + " " + product.getString("desc") + " " + by
                    + ("1".equals(call.query.get("includeTags")) ? " " + product.getJSONArray("tags").join(" ") : ""))
                    .toLowerCase(Locale.ROOT);
            if (product.getString("mediaType").equals(media) && text.contains(q)
                    && (author == null || by.equals(author))) matched.add(product);
        }
        if ("latest".equals(call.query.get("sort"))) {
            matched.sort(Comparator.comparing((JSONObject product) -> dates.get(product.optString("id"))).reversed());
        } else if (call.query.containsKey("homeFirst")) {
            // The home feed puts up to homeFirst recommended works first, then the rest in file order.
            int first = Integer.parseInt(call.query.get("homeFirst"));
            List<JSONObject> front = new ArrayList<>();
            for (JSONObject product : matched) if (front.size() < first && product.optBoolean("recommended")) front.add(product);
            matched.removeAll(front);
            matched.addAll(0, front);
        }
        int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
        int from = Math.min(matched.size(), (page - 1) * PAGE_SIZE), to = Math.min(matched.size(), from + PAGE_SIZE);
        JSONArray rows = new JSONArray();
        for (JSONObject product : matched.subList(from, to)) rows.put(new JSONObject(product.toString()));
        call.reply(200, new JSONObject().put("mediaType", media).put("total", matched.size())
                .put("nextPage", to < matched.size() ? (Object) (page + 1) : JSONObject.NULL).put("products", rows));
        return true;
    }

    private static byte[] jpeg(Color color) {
        try {
            BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[600 * 800];
            java.util.Arrays.fill(pixels, color.getRGB());
            image.setRGB(0, 0, 600, 800, pixels, 0, 600);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
