/*
 * Drives the app in Robolectric as a guest through the home feed, search, a work's detail page and
 * gallery, the author categories and the site notices, checking the texts on screen. It then
 * checks the rules browsing rests on directly: the feed request policy, image sampling, catalogue
 * page checks, preview filtering, author favourites and notice cleaning. The screen tests start
 * with home(), which launches the activity and keeps its decor view in screen; texts, sees and
 * before read that field. Waiting is done by polling a condition through AppHost.settle with a
 * timeout, and until turns a timeout into a failed assertion.
 */
package cn.midelia.app;

import static cn.midelia.app.AppHost.see;
import static cn.midelia.app.AppHost.tab;
import static cn.midelia.app.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Browsing as a guest: home feed, search, detail and gallery, categories and authors, site notices (J1-J4, J22). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class BrowseJobsTest {
    /**
     * Decor view of the launched activity, set by home(); it stays null until home() runs, so
     * every text helper depends on that call coming first.
     */
    private View screen;

    @Test
    public void homeFeedPagesOnSortsAndSwitchesToVideos() throws Exception {
        home();
        // Waits for the feed's list view to exist before scrolling it.
        AbsListView list = (AbsListView) AppHost.await(view -> view instanceof AbsListView);
        // Each poll scrolls another 600 px, so further pages load only as the list keeps moving;
        // the condition holds once the end-of-feed label counts all 9 albums.
        assertTrue("page 2 after scrolling: " + texts(), AppHost.settle(() -> {
            list.scrollListBy(600);
            return sees("已显示全部 9 个图集");
        }, 20000));
        // The item seen only after paging must appear, and in the default sort it comes after the
        // earlier item.
        assertTrue(sees("梅花小院") && before("玉兔捣药", "梅花小院"));
        tap("⌃ 顶部");
        // Switches the sort after jumping back to the top, so the latest work is expected ahead of
        // the older one.
        tap("最新发布");
        assertTrue("latest first: " + texts(), AppHost.settle(() -> before("琴师", "青瓷少女"), 20000));
        tap("切换到视频");
        assertTrue("videos: " + texts(), AppHost.settle(() -> sees("精彩视频") && sees("共 3 个视频")
                && sees("剑舞") && !sees("青瓷少女"), 20000));
    }

    @Test
    public void searchShowsMatchesOrSaysNoneAndClearsBack() throws Exception {
        home();
        EditText search = AppHost.field("搜索角色、作品、标签");
        // A query of only spaces is expected to be treated as no search at all.
        search.setText("   ");
        tap("搜索");
        // A supplier that is never true makes settle a fixed 500 ms wait that lets any reload run
        // before the feed is checked.
        AppHost.settle(() -> false, 500);
        assertTrue("a blank search keeps the feed: " + texts(), sees("最新图集") && sees("青瓷少女"));
        search.setText("狐");
        tap("搜索");
        assertTrue("one match: " + texts(), AppHost.settle(() -> sees("搜索结果") && sees("红狐夜行")
                && !sees("青瓷少女"), 20000));
        search.setText("不存在的作品");
        tap("搜索");
        assertTrue("no match: " + texts(), AppHost.settle(() -> sees("暂未找到匹配作品"), 20000));
        tap("清空搜索并返回");
        assertTrue("cleared: " + texts(), AppHost.settle(() -> sees("最新图集") && sees("青瓷少女"), 20000));
        // Clearing the search also empties the field, not only the result list.
        assertEquals("", search.getText().toString());
    }

    @Test
    public void guestDetailShowsTheWorkOpensTheCoverAndAsksToSignInForPreviews() throws Exception {
        home();
        tap("竹林剑客");
        assertTrue("detail: " + texts(), AppHost.settle(() -> sees("16 张") && sees("图片数量") && sees("兑换价格")
                && sees("预览 2 张 ↓") && sees("登录后查看预览图"), 20000));
        // The cover has no text, so it is found by its view tag.
        View cover = AppHost.await(view -> "detail-cover".equals(view.getTag()));
        // Clicks again on each poll until the gallery window shows, since one click may come
        // before the cover can open it.
        assertTrue("gallery", AppHost.settle(() -> cover.performClick() && gallery() != null, 20000));
        // Without a next-image control the gallery holds one picture, as a guest sees only the
        // cover.
        assertFalse("a guest's gallery holds only the cover", AppHost.texts(gallery()).contains("下一张"));
        NativeZoomImage photo = (NativeZoomImage) AppHost.find(gallery(), view -> view instanceof NativeZoomImage);
        // Touches are sent only once the picture has been fitted, so the point at (100, 100) falls
        // on a laid-out image.
        until(() -> photo.fittedHeight() > 0);
        int[] clicks = {0};
        photo.setOnClickListener(view -> clicks[0]++);
        long at = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each lifted 50 ms after going down at the same point, which the
        // photo view must read as one double tap.
        for (long down : new long[] {at, at + 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertTrue("a double tap zooms in", AppHost.settle(() -> photo.zoom() > 2, 20000));
        // The listener counts clicks over both taps; exactly one shows the double tap is not also
        // reported as two clicks.
        assertEquals("a double tap is one click", 1, clicks[0]);
        tap("关闭 ×");
        assertTrue(AppHost.settle(() -> gallery() == null, 20000));
        // The locked preview area is found by tag; for a guest it leads to the sign-up prompt
        // checked next.
        tap(view -> "detail-preview-lock".equals(view.getTag()));
        see("注册账号");
    }

    @Test
    public void categoriesPinAFavouriteAuthorAndOpenTheirWorks() throws Exception {
        home();
        tab("分类");
        // The directory's default order puts the first author ahead of the second before any
        // favourite exists.
        assertTrue("authors: " + texts(), AppHost.settle(() -> sees("图集作者") && sees("按作者浏览 · 长按收藏置顶")
                && before("林墨", "周遥"), 20000));
        // A long press on the row that holds the name toggles the favourite, which then moves that
        // author to the top.
        authorRow("周遥").performLongClick();
        assertTrue("pinned: " + texts(), AppHost.settle(() -> sees("已收藏，已置顶") && before("周遥", "林墨"), 20000));
        assertTrue("favourite kept on disk", AppHost.settle(() -> {
            // Favourites are files in the app's files directory named by prefix; exactly one is
            // expected, holding the media type and the name joined by a backslash and n, the
            // escaped form of a newline.
            File[] files = RuntimeEnvironment.getApplication().getFilesDir()
                    .listFiles((dir, name) -> name.startsWith("native-author-favorites-"));
            try {
                return files != null && files.length == 1
                        && Files.readString(files[0].toPath()).contains("image\\n周遥");
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // A plain tap on the same row opens the author's works, which must leave out works by
        // others.
        tap(authorRow("周遥"));
        assertTrue("author page: " + texts(), AppHost.settle(() -> sees("← 返回分类") && sees("琴师")
                && sees("旅人与海") && !sees("青瓷少女"), 20000));
    }

    @Test
    public void noticesShowAnnouncementTipsPersonalNoticeAndPurchaseTerms() throws Exception {
        stub.StoreServer.start().personalNotice("账号提醒", "本周积分活动进行中。");
        try {
            home();
            assertTrue(sees("• 站点公告") && sees("欢迎来到漫绘，新作品每周更新。"));
            tap("温馨提示 ⓘ");
            // The tip is long, so it is matched by its opening words among the texts shown in any
            // window.
            assertTrue("tips: " + texts(), AppHost.settle(() -> AppHost.shownTexts().stream()
                    .anyMatch(text -> text.startsWith("每套图包都用心挑选")), 20000));
            tab("我的");
            assertTrue("personal notice: " + texts(), AppHost.settle(() -> sees("• 账号提醒")
                    && sees("本周积分活动进行中。"), 20000));
            tap("内容与购买须知");
            // The terms page must show all three numbered sections.
            see("01  成人向内容提示", "02  虚拟商品与交付", "03  退换与售后");
        } finally {
            stub.StoreServer.get().personalNotice(null, null);
        }
    }

    // ---- rules the browsing jobs rest on ----

    @Test
    public void feedPolicyRefusesOverlappingSupersededAndClosedRequests() {
        // reset() opens a generation and begin() hands out a request number; a request is accepted
        // only while both still match.
        NativeFeedPolicy policy = new NativeFeedPolicy();
        int generation = policy.reset(), request = policy.begin();
        // A second begin() while one request is running returns 0, refusing overlapping reads.
        assertEquals(0, policy.begin());
        assertTrue(policy.accepts(generation, request));
        policy.reset();
        // After reset(), finishing a request of the old generation is refused, so a superseded
        // reply cannot land.
        assertFalse(policy.finish(generation, request));
        int next = policy.begin();
        // Numbers keep rising across generations, so a new request never reuses an old number.
        assertTrue(next > request && policy.finish(policy.generation(), next));
        policy.begin();
        // After close() nothing is accepted and begin() refuses again with 0.
        policy.close();
        assertFalse(policy.accepts(policy.generation(), next + 1));
        assertEquals(0, policy.begin());
    }

    @Test
    public void imageSampleIsAPowerOfTwoThatNeverUpscalesAndCapsPixels() {
        // A zero width gives 0, meaning nothing to decode.
        assertEquals(0, NativeFeedPolicy.imageSample(0, 100, 100));
        // A 300×400 image asked at 1000 stays at 1, since sampling never enlarges.
        assertEquals(1, NativeFeedPolicy.imageSample(300, 400, 1000));
        // 4000×3000 at 1000 samples by 4, giving 1000×750, the power of two that brings the image
        // down to the target.
        assertEquals(4, NativeFeedPolicy.imageSample(4000, 3000, 1000));
        // With the two extra arguments the same image samples only by 2.
        assertEquals(2, NativeFeedPolicy.imageSample(4000, 3000, 1000, 1000, true));
        // An 8000×8000 image asked at its own size still samples by 4, so the pixel cap overrides
        // the requested size.
        assertEquals(4, NativeFeedPolicy.imageSample(8000, 8000, 8000));
    }

    @Test
    public void catalogRefusesMalformedPagesAndKeepsTheShownFeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> urls = new ArrayList<>();
        List<AppNetworkBridge.NativeReply> replies = new ArrayList<>();
        // The transport records each URL and reply callback and answers nothing by itself, so the
        // test chooses when each reply arrives; tokens run t1, t2 and so on.
        NativeCatalog catalog = new NativeCatalog(context, new NativeCatalog.Transport() {
            @Override public String read(String url, AppNetworkBridge.NativeReply done) {
                urls.add(url);
                replies.add(done);
                return "t" + urls.size();
            }
            @Override public void cancel(String token) { }
        }, replaced -> { });
        catalog.start("", "image", "default");
        until(() -> replies.size() == 1);
        // The first read asks page 1 with an empty query for images.
        assertTrue(urls.get(0), urls.get(0).startsWith("https://store.example/api/catalog?page=1&q=&mediaType=image&"));
        // Page 1 holds products 0 and 1 of a feed of 4 and names page 2 as next.
        replies.get(0).complete(page("image", 2, 4, 0, 1), null);
        until(() -> catalog.products.size() == 2);
        String[] broken = {
            page("image", 4, 4, 2, 3).toString(),                              // skips a page
            page("video", null, 4, 2, 3).toString(),                           // other media
            page("image", null, 4, 2, 3).toString().replace(id(3), "not-an-id") // one bad product
        };
        for (String reply : broken) {
            int sent = replies.size();
            // The first broken page is reached by next(); later ones by retry(), since the failed
            // page is still the one to read.
            if (sent == 1) catalog.next(); else catalog.retry();
            until(() -> replies.size() == sent + 1);
            // Every attempt asks page 2 again, showing a refused page does not move the feed on.
            assertTrue(urls.get(sent), urls.get(sent).contains("page=2&"));
            replies.get(sent).complete(new JSONObject(reply), null);
            until(() -> !catalog.busy());
            // Each refused page sets the message that shown content is kept and leaves the 2
            // products in place.
            assertEquals(reply, "作品暂未读取，已有内容已保留", catalog.error);
            assertEquals(2, catalog.products.size());
        }
        catalog.retry();
        until(() -> replies.size() == 5);
        // A 503 reply is not shown as an error at once.
        replies.get(4).complete(new JSONObject().put("status", 503).put("body", "{}"), null);
        until(() -> replies.size() == 6);   // a 503 is read again once by itself, a little later
        replies.get(5).complete(page("image", null, 4, 2, 3), null);
        // The valid page 2 adds products 2 and 3 for 4 in all; its null next page ends the feed,
        // and the error is cleared.
        until(() -> catalog.products.size() == 4);
        assertFalse(catalog.hasMore);
        assertEquals("", catalog.error);
        catalog.close();
    }

    @Test
    public void catalogProductKeepsOnlyPreviewsOfTheImageHost() throws Exception {
        String preview = "/api/preview/preview/" + id(9) + ".jpg";
        // The cover is given as a path and previews as full addresses on two hosts plus a bad
        // value.
        NativeCatalog.Product product = new NativeCatalog.Product(product(1, "image")
                .put("cover", preview).put("previews", new JSONArray()
                        .put("https://app-server.example" + preview).put("https://elsewhere.example" + preview).put("x")));
        // The path becomes a full address on the image host.
        assertEquals("https://app-server.example" + preview, product.cover);
        // Only the preview on the image host is kept; the other host and the malformed entry are
        // dropped.
        assertEquals(List.of("https://app-server.example" + preview), product.previews);
        assertNull(NativeFeedPolicy.previewAddress(null));
    }

    @Test
    public void authorFavouritesKeepEarlyTogglesPerOwnerAndPinTheNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run does file work inline, while results go through the main looper's handler,
        // so they arrive only when the looper is idled.
        NativeAuthorFavorites favorites = new NativeAuthorFavorites(context, Runnable::run,
                new Handler(Looper.getMainLooper()), () -> { });
        List<String> authors = List.of("林墨", "苏晴", "周遥");
        favorites.account("7");
        // A toggle made before the owner's file has loaded returns true and must survive the load
        // that follows.
        assertTrue(favorites.toggle("image", "苏晴"));   // before the owner's file has loaded
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(favorites.toggle("image", "周遥"));
        assertTrue(favorites.toggle("video", "林墨"));
        // An unknown media type is refused.
        assertFalse(favorites.toggle("audio", "林墨"));
        // Image favourites come first, newest first, and the rest keep their given order.
        assertEquals(List.of("周遥", "苏晴", "林墨"), favorites.sorted(authors, "image"));
        // The only video favourite is already first, so the order is unchanged.
        assertEquals(authors, favorites.sorted(authors, "video"));
        // Toggling a favourite again removes it and returns false.
        assertFalse(favorites.toggle("image", "周遥"));
        // Signing out drops the owner's favourites from memory.
        favorites.account(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(favorites.contains("image", "苏晴"));
        favorites.account("7");
        shadowOf(Looper.getMainLooper()).idle();
        // Signing back in reloads the saved file: the one remaining image favourite is pinned and
        // the removed one is back in its plain place.
        assertEquals(List.of("苏晴", "林墨", "周遥"), favorites.sorted(authors, "image"));
        // Favourites are kept per media type for the owner, so the video favourite is restored
        // too.
        assertTrue(favorites.contains("video", "林墨"));
    }

    @Test
    public void noticesAreRefusedWhenMalformedAndCleanedOtherwise() throws Exception {
        // Each is refused: no body, a body that is not text, enabled given as text, and a title of
        // 81 characters.
        for (String bad : new String[] {"{}", "{\"body\":5}", "{\"body\":\"x\",\"enabled\":\"true\"}",
                "{\"body\":\"x\",\"title\":\"" + "长".repeat(81) + "\"}"}) {
            try {
                NativePublicState.notice(new JSONObject(bad));
                fail(bad);
            } catch (Exception expected) {
                // refused
            }
        }
        // Speed 50 comes back as 34, the named text colour and the link are dropped, the hex
        // accent colour is kept, and defaults fill enabled, title, scroll and pulse in a fixed key
        // order.
        JSONObject notice = NativePublicState.notice(new JSONObject().put("body", "x").put("speed", 50)
                .put("textColor", "red").put("accentColor", "#A1b2C3").put("link", "http://store.example/"));
        assertEquals("{\"enabled\":true,\"title\":\"站点公告\",\"body\":\"x\",\"scroll\":true,\"pulse\":false,"
                + "\"speed\":34,\"accentColor\":\"#A1b2C3\"}", notice.toString());
    }

    // ---- helpers ----

    private void home() throws Exception {
        // Launches the activity, keeps its decor view and waits up to 30 s for the first feed page
        // of 9 albums.
        screen = AppHost.launch().get().getWindow().getDecorView();
        assertTrue("home feed: " + texts(), AppHost.settle(() -> sees("共 9 个图集") && sees("青瓷少女"), 30000));
    }

    /**
     * Texts of every view under the screen in order; callers match whole texts exactly.
     */
    private List<String> texts() {
        return AppHost.texts(screen);
    }

    private boolean sees(String text) {
        return texts().contains(text);
    }

    /**
     * Compares first occurrences, and is false when either text is missing.
     */
    private boolean before(String first, String second) {
        List<String> texts = texts();
        return texts.contains(first) && texts.contains(second) && texts.indexOf(first) < texts.indexOf(second);
    }

    /** The directory row of the author: the holder of the name that takes a long press. */
    private static View authorRow(String name) {
        // Waits for a view carrying the name whose row can take a long press, then returns that
        // row.
        View shown = AppHost.await(view -> AppHost.labelled(name).test(view) && longPressHolder(view) != null);
        return longPressHolder(shown);
    }

    private static View longPressHolder(View view) {
        // Walks from the view up through its parents and stops at the first parent that is not a
        // View.
        for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
            if (at.isLongClickable()) return at;
        }
        return null;
    }

    private static View gallery() {
        // The gallery is whichever window shows its hint or its close button; null once it has
        // closed.
        return AppHost.windows().stream().filter(view -> AppHost.texts(view).contains("下滑关闭 · 双指缩放")
                || AppHost.texts(view).contains("关闭 ×")).findFirst().orElse(null);
    }

    /**
     * Fails the test if the condition does not hold within 20 s.
     */
    private static void until(BooleanSupplier done) {
        assertTrue(AppHost.settle(done, 20000));
    }

    /**
     * A UUID-shaped id with n padded to 12 digits; Locale.ROOT keeps the digits ASCII.
     */
    private static String id(int n) {
        return String.format(java.util.Locale.ROOT, "00000000-0000-4000-8000-%012d", n);
    }

    /**
     * One catalogue product; its id and name follow from n.
     */
    private static JSONObject product(int n, String media) throws Exception {
        return new JSONObject().put("id", id(n)).put("name", "作品" + n).put("price", 1.5).put("mediaType", media);
    }

    /** A catalogue reply holding products from..to of a feed of total. */
    private static JSONObject page(String media, Integer nextPage, int total, int from, int to) throws Exception {
        // Products from and to are both included, so (0, 1) gives two items.
        JSONArray products = new JSONArray();
        for (int n = from; n <= to; n++) products.put(product(n, media));
        JSONObject body = new JSONObject().put("mediaType", media).put("total", total)
                .put("nextPage", nextPage == null ? JSONObject.NULL : nextPage).put("products", products);
        // The body goes in as a string beside status 200, the shape of a transport reply; a null
        // next page is written as JSON null.
        return new JSONObject().put("status", 200).put("body", body.toString());
    }
}
