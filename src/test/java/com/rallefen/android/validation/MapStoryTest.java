/*
 * Plays the story chapters and the map through Driver, using scripted step strings, raw
 * MotionEvents dispatched to the decor view, and frame-by-frame waits. Durations are measured as
 * differences in SystemClock uptime, which advances as play runs frames. That is why until and
 * hold return numbers the tests compare with gate and hold lengths within a tolerance. Helpers
 * build gesture strings (up, stroke), work out tap rects from the view's geometry (menuButton, the
 * account card in signIn, the navigator bar), and capture drawn text through a recording Canvas.
 * map jumps the state straight to chapter 5 with drawing complete, so the map tests skip the
 * story.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The story and map jobs, driven through MainActivity as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class MapStoryTest {
    /** n upward strokes of the story's scroll. */
    static String up(int n) { return String.join("|", java.util.Collections.nCopies(n, "drag:160,460;160,310;160,160;160,10")); }

    @Before
    public void devices() {
        // Every test runs with a vibrator that reports amplitude control.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).setHasAmplitudeControl(true);
    }

    /** A drag round a circle, from 12 o'clock, over the given turns. */
    static String stroke(float x, float y, float r, double turns) {
        StringBuilder step = new StringBuilder("drag:");
        for (int i = 0; i <= 40; i++) {
            // Angles start at -π/2, the top because screen y grows downward, and sweep turns × 2π
            // clockwise over 41 points. With turns .75 the path stops at 9 o'clock and stays open;
            // with 1.02 it passes its start a little.
            double a = -Math.PI / 2 + turns * 2 * Math.PI * i / 40;
            step.append(i > 0 ? ";" : "").append(x + r * Math.cos(a)).append(',').append(y + r * Math.sin(a));
        }
        return step.toString();
    }

    static void send(Driver d, int action, long down, float x, float y) {
        // The down time stays fixed for the gesture while the event time is the current uptime;
        // the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        d.activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        d.settle();
    }

    /** Runs frames until done (at most 10 s of them); returns the time that passed. */
    static long until(Driver d, BooleanSupplier done) {
        long start = SystemClock.uptimeMillis();
        while (!done.getAsBoolean() && SystemClock.uptimeMillis() - start < 10_000) d.play("wait:16");
        return SystemClock.uptimeMillis() - start;
    }

    /** A finger held at x,y until done; returns how long it was held. */
    static long hold(Driver d, float x, float y, BooleanSupplier done) {
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time, so they form a single gesture; the return value is how
        // long done took to come true while held.
        send(d, MotionEvent.ACTION_DOWN, down, x, y);
        long held = until(d, done);
        send(d, MotionEvent.ACTION_UP, down, x, y);
        return held;
    }

    static void tap(Driver d, RectF target) { d.steps("touch:" + target.centerX() + "," + target.centerY()); }

    /** The canvas tap targets of the view's last frame, in draw order. */
    static List<RectF> targets(ExperienceView e) { return new ArrayList<>(e.targets.keySet()); }

    /** The text one frame of the view draws. */
    static String drawn(View view) {
        StringBuilder out = new StringBuilder();
        // Only the drawText(String, float, float, Paint) overload is captured, appending in draw
        // order; every other draw still goes to the scratch bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { out.append(text); }
        });
        return out.toString();
    }

    /** A launch that starts on the map, as a second launch does. */
    static MainActivity map(Driver d) {
        MainActivity a = d.launch(null);
        // Setting the fields directly skips the story; the 100 ms of frames lets the map draw its
        // first frames.
        a.experience.state.chapter = 5;
        a.experience.state.drawingComplete = true;
        d.steps("wait:100");
        return a;
    }

    /** The intent bar's ☰, where drawIntentBar puts it. */
    static RectF menuButton(ExperienceView e) {
        MapControlsLayout bar = e.controlsLayout();
        // A 44 dp square whose bottom-left corner is the bar's bottom-left corner.
        return new RectF(bar.barLeft, bar.barBottom - 44 * e.density, bar.barLeft + 44 * e.density, bar.barBottom);
    }

    static ExperienceView.Building building(ExperienceView e, String id) {
        for (ExperienceView.Building b : e.buildings) if (b.id.equals(id)) return b;
        // A missing id fails the test at once with that id in the message.
        throw new IllegalArgumentException(id);
    }

    /** Registers through the app's own client (its cookie session), then taps the map's account card. */
    static String signIn(Driver d) throws Exception {
        String id = d.signUp("mapper");
        ExperienceView e = d.activity.experience;
        float right = e.width - 22 * e.density;
        // The card's rect: it ends 22 dp in from the right edge, is 144 dp wide, and spans 18 to
        // 71 dp from the top.
        tap(d, new RectF(right - 144 * e.density, 18 * e.density, right, 71 * e.density));
        assertEquals("account", d.activity.connected.page);
        return id;
    }

    /** Back from a connected page: the host fades out to the map. */
    static void backToMap(Driver d) {
        // The 300 ms of frames cover the host's fade, after which it is no longer visible.
        d.steps("back|wait:300");
        assertFalse(d.activity.connected.visible);
    }

    @Test
    public void drawnZeroOpensChapterOneShortOrOpenStrokesDoNot() {
        try (Driver d = new Driver()) {
            ExperienceView e = d.launch(null).experience;
            // Three-quarters of a circle and a straight line both leave chapter 0 closed.
            d.steps(stroke(160, 235, 80, .75) + "|drag:100,100;140,100;180,100");
            assertEquals(0, e.state.chapter);
            e.state.navigate(3);
            assertEquals("chapters stay closed before the zero", 0, e.state.chapter);
            // A loop of 1.02 turns closes the zero and opens chapter 1, starting the loader sound.
            d.steps(stroke(160, 235, 80, 1.02));
            assertEquals(1, e.state.chapter);
            assertTrue(e.audio.tracks.containsKey("fx_loader.mp3"));
            // The gate into chapter 1 lasts 3500 ms, give or take 150.
            assertEquals("gate 0→1", 3500, until(d, () -> !e.inTransition()), 150);
            assertTrue(String.valueOf(e.getContentDescription()).startsWith("AOE chapter=1 "));
        }
    }

    @Test
    public void storyScrollsHoldsAndGatesOnToTheMap() {
        try (Driver d = new Driver()) {
            ExperienceView e = d.launch(null).experience;
            e.state.zeroCompleted();
            // A touch, then two frames, before the chapter's text is read.
            d.steps("touch:20,300|wait:32");
            assertTrue(drawn(e).contains("100 BZ"));
            d.steps(up(2));
            until(d, () -> e.state.holdVisible);
            assertTrue(drawn(e).contains("TAPHOLD"));
            // The hold must last 3000 ms (±150) before chapter 2 opens; the finger is lifted only
            // after that.
            assertEquals(3000, hold(d, 160, 235, () -> e.state.chapter == 2), 150);
            assertEquals("a tick on the press and at each quarter", 4, e.hapticAccepted);
            assertTrue(e.audio.tracks.containsKey("fx_hold-button.mp3"));
            assertEquals("gate 1→2", 3000, until(d, () -> !e.inTransition()), 150);
            assertTrue(drawn(e).contains("75 BZ"));
            // Chapter 2 raises its own ambience to .55 and brings chapter 1's to 0.
            assertEquals(.55f, e.audio.tracks.get("amb_stage2-3.mp3").target, 0);
            assertEquals(0, e.audio.tracks.get("amb_stage1.mp3").target, 0);
            d.steps(up(3));
            until(d, () -> e.state.chapter == 3);
            assertFalse("chapter 2 needs no hold and no gate", e.inTransition());
            d.steps(up(3));
            until(d, () -> e.state.holdVisible);
            assertTrue(drawn(e).contains("按住连接"));
            // Chapter 3's hold is half as long, 1500 ms.
            assertEquals(1500, hold(d, 160, 235, () -> e.state.chapter == 4), 150);
            assertTrue(e.audio.tracks.containsKey("fx_tunnel.mp3"));
            assertEquals("gate 3→4", 3000, until(d, () -> !e.inTransition()), 150);
            assertTrue(drawn(e).contains("0 BZ"));
            d.steps(up(4));
            until(d, () -> e.state.chapter == 5);
            assertFalse(e.inTransition());
            // XP eases up frame by frame, so the loop waits past 399.5 before the check of 400,
            // which is four chapters at 100 each.
            until(d, () -> e.xpValue > 399.5f);
            assertEquals("100 XP a chapter", 400, e.xpValue, .5);
            assertEquals(1, e.audio.tracks.get("amb_stage4-5.mp3").target, 0);
        }
    }

    @Test
    public void progressBarOpensThePickerWhoseRowJumpsToItsChapter() {
        try (Driver d = new Driver()) {
            ExperienceView e = d.launch(null).experience;
            e.state.zeroCompleted();
            d.steps("wait:32");
            // In the first frame after the zero, the first tap target is the progress bar.
            tap(d, targets(e).get(0));
            d.steps("wait:16");
            assertTrue(e.chapterMenu);
            List<RectF> rows = targets(e);
            assertEquals(4, rows.size());
            // The picker has four rows, and the third one jumps to chapter 3.
            tap(d, rows.get(2));
            assertFalse(e.chapterMenu);
            // pendingChapter returns to 0 once the jump is done.
            until(d, () -> e.pendingChapter == 0);
            assertEquals(3, e.state.chapter);
            assertFalse("a jump plays no gate", e.inTransition());
        }
    }

    @Test
    public void mapPansZoomsCyclesAndOpensLabels() {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            // Dragging 100 px leftward pans the map, giving a positive panX.
            d.steps("drag:200,200;150,200;100,200|wait:100");
            assertTrue(e.state.panX > .3f);
            float zoom = e.state.zoom;
            d.steps("pinch:160,200,200,100");
            // The pinch narrows the fingers, so zoom drops below 70% of its earlier value.
            assertTrue(e.state.zoom < zoom * .7f);
            MapControlsLayout pad = e.controlsLayout();
            zoom = e.state.zoom;
            d.steps("touch:" + pad.padX + "," + (pad.padY - pad.unit) + "|wait:16");
            // The pad's upper key divides zoom by .85, and the lower key undoes it exactly.
            assertEquals("+", zoom / .85f, e.state.zoom, 1e-3);
            d.steps("touch:" + pad.padX + "," + (pad.padY + pad.unit) + "|wait:16");
            assertEquals("−", zoom, e.state.zoom, 1e-3);
            d.steps("touch:" + (pad.padX - pad.unit) + "," + pad.padY);
            // ◀ from no selection wraps to the last building, and ▶ to the first; each opens the
            // building card.
            assertEquals("◀ opens the last building", e.buildings.get(e.buildings.size() - 1).id, e.state.selected);
            assertEquals(View.VISIBLE, a.buildingCard.getVisibility());
            d.steps("back|wait:300|touch:" + (pad.padX + pad.unit) + "," + pad.padY);
            assertEquals("▶ opens the first", e.buildings.get(0).id, e.state.selected);
            d.steps("back|wait:300");
            // Recentring and 500 ms of frames put the building's hit rect where it is drawn.
            e.state.panX = e.state.panY = 0;
            d.steps("wait:500");
            tap(d, building(e, "script-house").hit);
            assertEquals("script-house", e.state.selected);
            assertEquals("script-house", a.buildingCard.selected);
        }
    }

    @Test
    public void mapMenuOpensHomeShowsTheLetterNoticeAndRestartsTheStory() {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            RectF toggle = menuButton(e);
            tap(d, toggle);
            until(d, () -> e.menuExpansion > .9f);
            // In the open menu, tap target 1 opens the home page, target 2 shows a toast and keeps
            // the host hidden, and target 3 restarts the story.
            tap(d, targets(e).get(1));
            assertEquals("home", a.connected.page);
            d.find("native-home");
            backToMap(d);
            tap(d, toggle);
            until(d, () -> e.menuExpansion > .9f);
            tap(d, targets(e).get(2));
            assertEquals("请从首页导航查看创始人来信", ShadowToast.getTextOfLatestToast());
            assertFalse(a.connected.visible);
            tap(d, toggle);
            until(d, () -> e.menuExpansion > .9f);
            tap(d, targets(e).get(3));
            assertEquals(0, e.state.chapter);
            assertFalse(e.state.drawingComplete);
        }
    }

    @Test
    public void buildingCardShowsItsCopyPlaysCaptionsEntersAndCloses() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            BuildingCardView card = a.buildingCard;
            e.selectBuilding(building(e, "traffic"));
            JSONObject data = card.catalog.get("traffic");
            JSONArray lines = data.getJSONArray("scenarioLines");
            assertEquals(data.getString("role") + lines.getString(0) + lines.getString(1) + data.getString("entryLabel"),
                d.text("card-role") + d.text("card-title") + d.text("card-description") + d.text("card-enter"));
            // Before any playback the subtitle shows the default caption.
            card.video.syncCaption();
            assertEquals("AOE 大地图", d.text("card-subtitle"));
            assertEquals(List.of(new LocalCardVideo.Cue(1000, 2500, "Hi")),
                LocalCardVideo.parse("\ufeff1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hi</i>\r\n\r\n2\r\n00:00:04,000 --> 00:00:03,000\r\nBackwards\r\n"));
            d.tap("card-audio");
            assertEquals("🔇 开启声音", d.text("card-audio"));
            d.tap("card-audio");
            assertEquals("🔊 声音已开", d.text("card-audio"));
            // Each of the three ways of closing hides the card after its 300 ms fade and clears
            // the selection.
            for (String close : new String[] {"tap:card-close", "tap:building-card-layer", "back"}) {
                e.selectBuilding(building(e, "traffic"));
                d.steps(close + "|wait:300");
                assertEquals(close, View.GONE, card.getVisibility());
                assertEquals("", e.state.selected);
            }
            // One building of each kind of route (behind its session check, own screen, behind sign-in, the account), page/pending.
            StringBuilder pages = new StringBuilder();
            for (String id : new String[] {"advertising", "traffic", "payment", "script-house", "mlm-lab", "personal-center"}) {
                d.enter(id);
                // Each entry records the page the host opened and, after the slash, the page
                // waiting behind sign-in.
                pages.append(id).append('=').append(a.connected.page).append('/').append(a.connected.pending).append(' ');
                a.connected.back();
                // Going back and finishing the map return resets the host between entries.
                a.connected.finishMapReturn();
            }
            assertEquals("advertising=account/adcraft traffic=future-mobility/ payment=cross-border/ script-house=account/content "
                + "mlm-lab=account/business-model personal-center=account/ ", pages.toString());
            // A card added with an entry path opens an ACTION_VIEW intent in the browsable
            // category, carrying the language and client as query parameters.
            card.catalog.cards.put("demo-city", new JSONObject().put("id", "demo-city").put("entryPath", "/demo/city").put("entryLabel", "打开"));
            card.show("demo-city");
            d.tap("card-enter");
            Intent browser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals("https://vendor.example/map/demo/city?lang=zh-CN&aoeClient=mobile-portrait", browser.getDataString());
        }
    }

    @Test
    public void cardFavouritesFillTheDrawerWhoseRowsSelectAndReorder() {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            MapFavoritesView drawer = a.favorites;
            // Marking the tick as loaded lets the shadow SoundPool record that it was played.
            shadowOf(drawer.feedback.sounds).notifyResourceLoaded(R.raw.favorites_tick, true);
            List<String> ids = new ArrayList<>();
            for (ExperienceView.Building b : e.buildings.subList(0, 11)) {
                e.selectBuilding(b);
                d.tap("card-favorite");
                // The 11th tap is refused at ten favourites, and the loop stops before recording
                // that id.
                if (ids.size() == 10) break;
                ids.add(b.id);
                assertEquals("★  已收藏", d.text("card-favorite"));
            }
            assertEquals("最多收藏 10 个，请先取消一个收藏。", d.text("card-feedback"));
            SharedPreferences local = a.getSharedPreferences("map-card-favorites", Context.MODE_PRIVATE);
            // The local order is the favourites' ids as a JSON array, in the order they were
            // added.
            assertEquals(new JSONArray(ids).toString(), local.getString("order", ""));
            d.steps("back|wait:300|tap:favorites-handle");
            d.find("favorites-drawer");
            assertEquals(10, drawer.fan.getChildCount());
            assertTrue(shadowOf(drawer.feedback.sounds).wasResourcePlayed(R.raw.favorites_tick));
            assertTrue(drawer.feedback.hapticAccepted > 0);
            int[] at = new int[2];
            drawer.wheel.getLocationInWindow(at);
            // The point 1.5 slots below the wheel's top lands on the first favourite's row, as the
            // reorder below shows.
            float x = at[0] + drawer.wheel.getWidth() / 2f, y = at[1] + 1.5f * drawer.slot;
            // A long press picks the row up; the drag moves it a slot down.
            d.steps("hold:" + x + "," + y + ",500;" + x + "," + (y + drawer.slot));
            // Expected order: the first id moves into second place.
            ids.add(1, ids.remove(0));
            assertEquals(new JSONArray(ids).toString(), local.getString("order", ""));
            // After the reorder, the row at that point holds the new first id; tapping it selects
            // that building and closes the drawer.
            d.steps("back|touch:" + x + "," + y);
            assertEquals(ids.get(0), e.state.selected);
            assertFalse(drawer.open);
        }
    }

    @Test
    public void signedInFavouritesClaimTheLocalOnesReplayAndAdoptTheServersAtTheLimit() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            e.selectBuilding(building(e, "web-foundry"));
            // This favourite is stored only locally, before any sign-in.
            d.steps("tap:card-favorite|back|wait:300");
            String user = signIn(d);
            // Another device of the same account, sharing the app's session.
            ApiClient other = new ApiClient(a);
            other.owner = user;
            String path = "/api/aoe/map-account-favorites";
            Callable<String> server = () -> other.accountRequest(path, "GET", null, user).getJSONArray("ids").toString();
            assertEquals("the first sign-in claims the local ones", "[\"web-foundry\"]", server.call());
            backToMap(d);
            e.selectBuilding(building(e, "image-lab"));
            d.tap("card-favorite");
            assertEquals("[\"web-foundry\",\"image-lab\"]", server.call());
            JSONArray more = new JSONArray();
            for (String id : new String[] {"seo-geo", "script-house", "personal-center", "advertising", "mlm-lab", "video-works", "traffic", "payment"})
                more.put(new JSONObject().put("key", "other-" + id).put("type", "add").put("id", id));
            // The other device's eight adds bring the server to ten.
            other.accountRequest(path, "PUT", new JSONObject().put("operations", more), user);
            e.selectBuilding(building(e, "ppt-studio"));
            // This add is refused at the server's limit; the local list adopts the server's, and
            // nothing stays pending.
            d.tap("card-favorite");
            assertEquals(10, new JSONArray(server.call()).length());
            assertEquals("the server's list is adopted", server.call(), new JSONArray(a.favoriteSync.read()).toString());
            assertEquals(0, a.favoriteSync.cache().getJSONArray("pending").length());
            assertEquals("最多收藏 10 个。其他设备已有更新，请取消一个后重试。", d.text("card-feedback"));
        }
    }

    @Test
    public void navigatorRoutesThroughTheModelOrTheLocalKeywordsOrShowsItsHint() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            MapControlsLayout bar = e.controlsLayout();
            float side = 48 * e.density;
            // The navigator field lies between the bar's 48 dp side buttons.
            RectF navigator = new RectF(bar.barLeft + side, bar.barBottom - 44 * e.density, bar.barRight - side, bar.barBottom);
            String ask = "|type:map-intent-prompt=短视频广告|tap:map-intent-go";
            tap(d, navigator);
            d.steps(ask);
            // Signed out, the local keywords pick the building; signed in, the same prompt goes to
            // the model and picks another.
            assertEquals("signed out, the keywords decide", "video-works", e.state.selected);
            for (JSONObject card : a.buildingCard.catalog.cards.values())
                assertEquals("a building's own name opens its card", card.getString("id"), a.buildingCard.catalog.match(card.getString("company")));
            assertFalse(a.navigator.visible);
            d.steps("back|wait:300");
            signIn(d);
            backToMap(d);
            tap(d, navigator);
            d.steps(ask);
            assertEquals("signed in, the model decides", "advertising", e.state.selected);
            d.steps("back|wait:300");
            for (JSONObject card : a.buildingCard.catalog.cards.values()) {
                tap(d, navigator);
                d.steps("type:map-intent-prompt=" + card.getString("company") + "|tap:map-intent-go");
                assertEquals("signed in, a building's own name opens its card", card.getString("id"), e.state.selected);
                d.steps("back|wait:300");
            }
            tap(d, navigator);
            // A prompt that matches nothing keeps the navigator open with its hint.
            d.steps("type:map-intent-prompt=你好|tap:map-intent-go");
            assertTrue(a.navigator.visible);
            assertTrue(d.texts().contains("可以说：做网站、做短视频、开发交通软件…"));
        }
    }

    @Test
    public void signInSyncsTheMapCatalog() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            ExperienceView e = a.experience;
            // Changing the title locally, then signing in, shows that the sync overwrites it.
            building(e, "script-house").title = "旧";
            signIn(d);
            // The count comes from the bundled buildings.json, read up to 1 MiB (1 << 20 bytes).
            int count = new JSONArray(ApiClient.read(a.getAssets().open("reference/buildings.json"), 1 << 20)).length();
            assertEquals("已同步 " + count + " 栋建筑资料", a.connected.mapStatus);
            assertTrue(d.texts().toString().contains("已同步 " + count + " 栋建筑资料"));
            assertEquals("文案工坊", building(e, "script-house").title);
        }
    }

    @Test
    public void nativeHomeShowsTheShowcaseMenuLetterAndIntro() {
        try (Driver d = new Driver()) {
            MainActivity a = map(d);
            a.experience.openHome.run();
            d.settle();
            NativeHomeView home = a.connected.home;
            // The home scene lays out on a base width of 360, and its hero image is loaded before
            // the first frame.
            assertEquals(360, home.scene.baseWidth);
            assertEquals("the hero image is ready for the first frame", 1, home.scene.images.size());
            d.find("home-footer-start");
            d.steps("tap:home-menu|tap:home-nav-1");
            assertEquals("01  创始人来信", d.text("home-article-0"));
            d.steps("tap:home-article-0");
            assertTrue(d.texts().contains("AOE 把每一项服务放进一座楼。"));
            d.steps("tap:home-article-next");
            assertTrue(d.texts().contains("一张地图，连起所有工作室。"));
            assertFalse(d.texts().contains("[home-article-next] 下一篇 →"));
            // Play copies the bundled intro into the cache at its full length, and the VideoView
            // plays that copy.
            d.steps("tap:home-article-index|tap:home-letter-back|tap:home-play");
            File intro = new File(a.getCacheDir(), "aoe-home-intro.mp4");
            assertEquals(new File("src/main/assets/website/home-media/aoe-intro.mp4").length(), intro.length());
            VideoView video = (VideoView) d.find("home-video");
            assertEquals(intro.getPath(), Shadow.<HostVideoView>extract(video).getVideoPath());
            assertEquals(View.GONE, home.findViewWithTag("home-video-status").getVisibility());
            assertTrue(video.isPlaying());
            // Closing the video and starting from home leaves for the map.
            d.steps("tap:home-video-close|tap:home-start|wait:300");
            assertFalse(a.connected.visible);
        }
    }

    @Test
    public void backClosesTheTopmostLayerFirstThenLeaves() {
        try (Driver d = new Driver()) {
            MainActivity a = d.launch(null);
            ExperienceView e = a.experience;
            e.state.zeroCompleted();
            d.steps("wait:32");
            tap(d, targets(e).get(0));
            // Back closes the topmost layer first: the chapter menu, the home menu, the navigator,
            // the card, the favourites drawer and the map menu. Only then does it finish the
            // activity.
            d.steps("back");
            assertFalse(e.chapterMenu);
            e.state.navigate(5);
            d.steps("wait:100");
            e.openHome.run();
            d.steps("tap:home-menu|back");
            assertTrue("the home menu closes first", a.connected.visible);
            backToMap(d);
            e.selectBuilding(building(e, "traffic"));
            e.openNavigator.run();
            d.steps("back");
            assertFalse(a.navigator.visible);
            assertTrue(a.buildingCard.visible);
            d.steps("back|wait:300");
            assertFalse(a.buildingCard.visible);
            d.steps("wait:16|tap:favorites-handle|back");
            assertFalse(a.favorites.open);
            tap(d, menuButton(e));
            assertTrue(e.state.menu);
            d.steps("back");
            assertFalse(e.state.menu);
            assertFalse(a.isFinishing());
            d.steps("back");
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void rotationAndRestoreKeepTheStoryAndTheSelectedBuilding() {
        try (Driver d = new Driver()) {
            MainActivity a = d.launch(null);
            ExperienceView e = a.experience;
            e.state.zeroCompleted();
            // One upward stroke, 600 ms of frames, then a rotation into landscape.
            d.steps("wait:32|" + up(1) + "|wait:600|rotate|wait:32");
            assertEquals("landscape", e.orientation());
            assertEquals(1, e.state.chapter);
            float target = e.state.target;
            assertTrue(target > .3f);
            float xp = e.xpValue;
            // A launch from the saved state keeps the chapter, scroll target, XP and visited
            // chapters.
            ExperienceView restored = d.launch(d.save()).experience;
            assertEquals(1, restored.state.chapter);
            assertEquals(target, restored.state.target, 0);
            assertEquals(xp, restored.xpValue, 0);
            assertEquals(1, restored.state.visitedChapters);
            restored.state.navigate(5);
            d.steps("wait:32");
            restored.selectBuilding(building(restored, "payment"));
            String title = d.text("card-title");
            // A rotation keeps the selected building and its open card; restore then rebuilds the
            // activity with both.
            d.steps("rotate|wait:32");
            assertEquals("portrait", restored.orientation());
            assertEquals("payment", restored.state.selected);
            assertEquals(title, d.text("card-title"));
            d.steps("restore");
            assertEquals("payment", d.activity.experience.state.selected);
            assertEquals(View.VISIBLE, d.activity.buildingCard.getVisibility());
            assertEquals(title, d.text("card-title"));
        }
    }

    @Test
    public void tiltFeedsTheParallaxAfterTheFirstTouch() {
        Sensor game = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // The device gets a gyroscope and a game rotation vector sensor before the launch.
        var sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        sensors.addSensor(game);
        try (Driver d = new Driver()) {
            DeviceMotion motion = d.launch(null).experience.motion;
            // The view listens to the sensor only after the first touch.
            assertFalse(sensors.hasListener(motion));
            d.steps("touch:160,235");
            assertTrue(sensors.hasListener(motion, game));
            // The quaternion rotates by roll about the y axis: first a reading at 0°, then at 10°,
            // which maps to input.x of .5.
            for (double roll : new double[] {0, Math.toRadians(10)})
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(game)
                    .setValues(new float[] {0, (float) Math.sin(roll / 2), 0, (float) Math.cos(roll / 2)}).setTimestamp(1).build());
            assertTrue(motion.input.active);
            assertEquals("10° of roll is half the way", .5f, motion.input.x, 1e-3);
        }
    }
}
