/*
 * Drives the advertising studio and the growth news page through a signed-in app session, checking
 * both the screen and the account's stored project list afterwards. The helpers seed state in a
 * fixed order: signedIn launches and signs up, put writes a project as another device would,
 * adcraft enters the studio, and projects reads the stored list back. Each test opens its own
 * driver in try-with-resources, so every case starts from a fresh launch. Several tests log out
 * through the API partway through. They then check that the studio or news page waits on the
 * account page with a pending target and returns once LOGIN is played.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** AdCraft (the advertising card) and the growth news (the seo-geo card) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdCraftNewsTest {
    /**
     * A step script that fills the sign-in form for account ada and submits it; tests play it
     * after a logout so the pending page can resume.
     */
    static final String LOGIN = "type:login-identifier=ada|type:login-password=secret123|tap:login-submit";

    /** On the map, with account "ada" signed in by the app's own client. */
    static Driver signedIn() throws Exception {
        Driver driver = new Driver();
        driver.launch(null);
        // The chapter and the drawing flag are written straight into the experience state rather
        // than played through, and sign-up then runs from there.
        driver.activity.experience.state.chapter = 5;
        driver.activity.experience.state.drawingComplete = true;
        driver.signUp("ada");
        return driver;
    }

    /**
     * Enters the card whose id is advertising and returns the studio the connected flow holds, so
     * tests can read its screen, step, draft and project fields.
     */
    static AdCraftStudio adcraft(Driver driver) {
        driver.enter("advertising");
        return driver.activity.connected.adcraft;
    }

    static JSONObject draft(String product) throws Exception {
        // A complete brief: the four text fields filled, rights confirmed, video as the one type
        // and short-video as the one platform, so a project seeded with it passes every step
        // check.
        return new JSONObject().put("product", product).put("audience", "上班族").put("message", "十秒一杯好咖啡").put("action", "立即下单")
                .put("rightsConfirmed", true).put("selectedTypes", new JSONArray().put("video")).put("platforms", new JSONArray().put("short-video"));
    }

    /** Another device saves a project of this account. */
    static void put(Driver driver, String id, long revision, String product, String status) throws Exception {
        // fileCount starts at 0; the media test expects it to read 1 after one picked file.
        JSONObject project = new JSONObject().put("id", id).put("title", product).put("status", status).put("revision", revision)
                .put("draft", draft(product)).put("fileCount", 0);
        // The project goes under a project key as a PUT to its own id path, so putting the same id
        // again with a higher revision makes the copy the studio has open stale.
        driver.api("/api/apps/adcraft/projects/" + id, "PUT", new JSONObject().put("project", project));
    }

    static JSONArray projects(Driver driver) throws Exception {
        // The stored list as the account sees it; tests read index 0 as the project just saved.
        return driver.api("/api/apps/adcraft/projects", "GET", null).getJSONArray("projects");
    }

    /** Scrolls the page to the box, as a user does, and ticks it. */
    static void tick(Driver driver, String tag) {
        View box = driver.find(tag);
        // Asks the scrolling parent to bring the whole box into view, then idles 300 ms so the
        // scroll has settled before the tap lands on the box.
        box.requestRectangleOnScreen(new Rect(0, 0, box.getWidth(), box.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        driver.tap(tag);
    }

    /**
     * The focused view's tag as a string; the validation tests compare it with a field tag to see
     * which field the studio moved focus to.
     */
    static String focused(AdCraftStudio ad) { return String.valueOf(ad.view.findFocus().getTag()); }

    // Job 1: the dashboard lists the account's projects; new, refresh, open, and a project asked for by the account library.
    @Test
    public void dashboardListsNewRefreshesAndOpensProjects() throws Exception {
        try (Driver driver = signedIn()) {
            // p1 is seeded before the studio opens, so the first dashboard load lists it.
            put(driver, "p1", 0, "晨光咖啡", "草稿");
            AdCraftStudio ad = adcraft(driver);
            assertEquals("adcraft", driver.activity.connected.page);
            assertTrue(driver.shows("晨光咖啡"));
            driver.tap("ad-new");
            assertEquals("editor", ad.screen);
            assertEquals("", ad.draft.optString("product"));
            driver.tap("ad-projects");
            // p2 arrives after the dashboard has loaded, so it stays hidden until ad-refresh
            // reloads the list, after which it is the entry at index 0.
            put(driver, "p2", 0, "夏日防晒", "方案选择中");
            assertFalse(driver.shows("夏日防晒"));
            driver.tap("ad-refresh");
            assertTrue(driver.shows("夏日防晒"));
            driver.tap("ad-project-0");
            assertEquals("夏日防晒", ad.draft.optString("product"));
            // A project whose status reads 方案选择中 opens on step 2, not on step 0.
            assertEquals(2, ad.step);
            driver.steps("back");
            assertEquals("dashboard", ad.screen);
            // The account library asks for the app by id with a ?project= suffix; the studio opens
            // that project and fills the product field from it.
            driver.activity.connected.accounts.openItem(new JSONObject().put("appId", "adcraft").put("suffix", "?project=p1"));
            driver.settle();
            assertEquals("p1", ad.projectId);
            assertEquals("晨光咖啡", driver.text("ad-field-product"));
        }
    }

    // Job 2: the four steps with their required fields, styles, platforms, concepts, storyboard and date; draft, submit, save.
    @Test
    public void fourStepBriefSavesDraftSubmitsAndSaves() throws Exception {
        try (Driver driver = signedIn()) {
            AdCraftStudio ad = adcraft(driver);
            driver.steps("tap:ad-new|tap:ad-next");
            // Next on an empty product does not advance; it puts the required-field error on that
            // field instead.
            assertEquals("请填写此项", String.valueOf(((EditText) driver.find("ad-field-product")).getError()));
            driver.steps("tap:ad-style-2|tap:ad-styles|tap:ad-library-1-0|type:ad-field-product=晨光咖啡|type:ad-field-audience=上班族"
                    + "|type:ad-field-message=十秒一杯好咖啡|type:ad-field-action=立即下单");
            tick(driver, "ad-rightsConfirmed");
            // Previous on step 0 saves the brief, and the stored project carries the draft status
            // and the chosen style.
            driver.tap("ad-previous");
            JSONObject saved = projects(driver).getJSONObject(0);
            assertEquals("草稿", saved.getString("status"));
            assertEquals("产品特写", saved.getJSONObject("draft").getString("selectedStyle"));
            // Switches the platform to social-feed, then picks concept 1 on the way to step 3,
            // where the storyboard shows.
            driver.steps("tap:ad-next|tap:ad-platform-social-feed|tap:ad-next|tap:ad-concept-1|tap:ad-next");
            assertEquals(3, ad.step);
            assertEquals("proof", ad.draft.getString("selectedConceptId"));
            // The last shot's caption, at index 3, is filled from the brief's action field.
            assertEquals("立即下单", driver.text("ad-field-shot-3-caption"));
            driver.tap("ad-deadline");
            DatePickerDialog date = (DatePickerDialog) ad.view.dialog;
            // DatePicker months are zero-based, so year 2030, month 0 and day 15 are stored as
            // 2030-01-15.
            date.updateDate(2030, 0, 15);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The first submit has no contact yet, so it stops and moves focus to the contact name
            // field.
            driver.steps("tap:ad-submit");
            assertEquals("ad-field-contactName", focused(ad));
            // With both contact fields typed, the second submit goes through and the stored status
            // changes.
            driver.steps("type:ad-field-contactName=阿达|type:ad-field-contactMethod=ada@mail.example|tap:ad-submit");
            saved = projects(driver).getJSONObject(0);
            assertEquals("待制作", saved.getString("status"));
            assertEquals("2030-01-15", saved.getJSONObject("draft").getString("deadline"));
            assertEquals("social-feed", saved.getJSONObject("draft").getJSONArray("platforms").getString(0));
            // Next on step 3 saves the edited caption and leaves the editor for the dashboard.
            driver.steps("type:ad-field-shot-0-caption=开场|tap:ad-next");
            assertEquals("dashboard", ad.screen);
            assertEquals("开场", projects(driver).getJSONObject(0).getJSONObject("draft").getJSONArray("storyboard").getJSONObject(0).getString("caption"));
        }
    }

    // Job 3: reference media through the picker (request 2117), counted on the account; the brief goes to the clipboard.
    @Test
    public void referenceMediaIsPickedAndTheBriefCopied() throws Exception {
        try (Driver driver = signedIn()) {
            // Seeded with the status a submitted brief has, so the copy action has a complete
            // brief to render.
            put(driver, "p1", 0, "晨光咖啡", "待制作");
            AdCraftStudio ad = adcraft(driver);
            driver.steps("tap:ad-project-0|tap:ad-copy");
            ClipboardManager clipboard = (ClipboardManager) driver.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The brief is read from the clipboard's first item: it opens with the product title
            // line and the audience, and it names the platform by its label rather than by the
            // short-video id.
            String brief = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
            assertTrue(brief, brief.startsWith("AdCraft 广告制作单｜晨光咖啡\n受众：上班族"));
            assertTrue(brief, brief.contains("平台：短视频平台"));
            // Back to step 0, where the image upload control starts the document picker.
            driver.steps("tap:ad-step-0|tap:ad-upload-image");
            Intent picker = shadowOf(driver.activity).peekNextStartedActivityForResult().intent;
            // The picker goes out as ACTION_OPEN_DOCUMENT with request code 2117 and allows
            // several files.
            assertEquals(2117, shadowOf(driver.activity).peekNextStartedActivityForResult().requestCode);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // A small temporary file with a .png name, deleted when the JVM exits.
            File image = File.createTempFile("reference", ".png");
            image.deleteOnExit();
            Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            // pick: returns the file as the picker's result; the 900 ms wait lets the upload
            // finish before the counts are read.
            driver.steps("pick:" + image + "|wait:900");
            assertEquals(1, ad.files.length());
            assertTrue(driver.shows(image.getName() + "   ×"));
            // The stored project counts the file too, so the account reads 1 where put seeded 0.
            assertEquals(1, projects(driver).getJSONObject(0).getInt("fileCount"));
        }
    }

    // Job 4: a save over a newer revision offers the conflict choices; a lost session sends the user to sign in, then back.
    @Test
    public void conflictOffersChoicesAndALostSessionSignsInAgain() throws Exception {
        try (Driver driver = signedIn()) {
            put(driver, "p1", 0, "晨光咖啡", "草稿");
            AdCraftStudio ad = adcraft(driver);
            driver.tap("ad-project-0");
            // The other device saves p1 at revision 1 while the studio holds revision 0, so the
            // next save from this device meets a newer revision.
            put(driver, "p1", 1, "晨光咖啡 Pro", "草稿");
            // No save is tapped here; the 900 ms wait after typing is what lets the studio's save
            // run, and that save sets conflict.
            driver.steps("type:ad-field-audience=学生|wait:900");
            assertTrue(ad.conflict);
            assertEquals("其他设备已更新此项目，点此处理冲突。", driver.text("ad-status"));
            // Tapping the status line opens the choice dialog, whose negative button is the reload
            // choice.
            driver.tap("ad-status");
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("重新读取", String.valueOf(choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
            // Saving a copy gives the draft a new id, so the list grows to 2, and the copy, with
            // the local audience, comes first.
            driver.tap("另存副本");
            assertNotEquals("p1", ad.projectId);
            assertEquals(2, projects(driver).length());
            assertEquals("学生", projects(driver).getJSONObject(0).getJSONObject("draft").getString("audience"));
            // The session ends behind the app's back, so the next save sends the user to the
            // account page with adcraft pending.
            driver.api("/api/aoe/auth/logout", "POST", new JSONObject());
            driver.steps("type:ad-field-audience=老师|wait:900");
            assertEquals("account", driver.activity.connected.page);
            assertEquals("adcraft", driver.activity.connected.pending);
            // After signing in again the studio is shown and ready, and it lists the other
            // device's version by its title.
            driver.steps(LOGIN);
            assertEquals("adcraft", driver.activity.connected.page);
            assertTrue(ad.ready);
            assertTrue(driver.shows("晨光咖啡 Pro"));
        }
    }

    // Job 5: the news opens behind the session gate, then shows news/content.json; anchors, carousel, expand, editions, link.
    @Test
    public void growthNewsOpensAfterSignInAndItsPageWorks() throws Exception {
        try (Driver driver = signedIn()) {
            // Logged out before entering, so the news page waits behind sign-in with growth
            // pending.
            driver.api("/api/aoe/auth/logout", "POST", new JSONObject());
            driver.enter("seo-geo");
            assertEquals("account", driver.activity.connected.page);
            assertEquals("growth", driver.activity.connected.pending);
            driver.steps(LOGIN);
            GrowthNewsView news = driver.activity.connected.growth.view;
            assertEquals("growth", driver.activity.connected.page);
            assertTrue(driver.shows("全球版 · 今日更新"));
            assertTrue(driver.shows("城市更新进入新阶段"));
            // The subscribe control jumps to the subscribe anchor.
            driver.steps("tap:news-subscribe");
            assertEquals("subscribe", news.anchor);
            // news-next moves the carousel to card 1, the first expand control turns into ×, and
            // news-deep switches to edition 1.
            driver.steps("tap:news-next|tap:news-expand-0|tap:news-deep");
            assertEquals(1, news.cardIndex);
            assertEquals("×", driver.text("news-expand-0"));
            assertEquals(1, news.edition);
            driver.tap("news-external");
            // The external link starts a view intent whose data is the news site's address.
            assertEquals("https://news.example/", String.valueOf(shadowOf(driver.activity).getNextStartedActivity().getData()));
            // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so
            // the second tap finds no browser and shows the toast instead.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            driver.tap("news-external");
            assertEquals("未找到浏览器，请稍后重试。", ShadowToast.getTextOfLatestToast());
        }
    }

    // Rules of the brief: required fields in order (blank is whitespace too), then the rights; a platform before step 3;
    // a video draft entering delivery gets a storyboard once, an image draft none.
    @Test
    public void briefRulesRequiredFieldsPlatformsAndStoryboard() throws Exception {
        try (Driver driver = signedIn()) {
            AdCraftStudio ad = adcraft(driver);
            driver.tap("ad-new");
            // Each required field in turn is set to spaces, and Next refuses it and focuses that
            // very field. This shows that whitespace counts as blank and that the fields are
            // checked in this order; the field then gets its key as text before the next round.
            for (String key : new String[]{"product", "audience", "message", "action"}) {
                driver.play("type:ad-field-" + key + "=  ");
                driver.tap("ad-next");
                assertEquals("ad-field-" + key, focused(ad));
                driver.steps("type:ad-field-" + key + "=" + key);
            }
            // All four fields are filled but the rights box is unticked, so the step stays at 0
            // and the rights toast shows.
            driver.tap("ad-next");
            assertEquals(0, ad.step);
            assertEquals("请确认拥有参考素材的使用权。", ShadowToast.getTextOfLatestToast());
            tick(driver, "ad-rightsConfirmed");
            // The first next reaches step 1; the second is refused because no platform is chosen.
            driver.steps("tap:ad-next|tap:ad-next");
            assertEquals(1, ad.step);
            assertEquals("请至少选择一个投放平台。", ShadowToast.getTextOfLatestToast());
            // With the shop platform chosen, two nexts reach step 3, and the video draft gets four
            // shots running from 0–3 s to 11–15 s.
            driver.steps("tap:ad-platform-shop|tap:ad-next|tap:ad-next");
            JSONArray shots = ad.draft.getJSONArray("storyboard");
            assertEquals(4, shots.length());
            assertEquals("0–3 秒", shots.getJSONObject(0).getString("time"));
            assertEquals("11–15 秒", shots.getJSONObject(3).getString("time"));
            // Leaving step 3 and coming back keeps the edited visual, so the storyboard is built
            // only once.
            driver.steps("type:ad-field-shot-0-visual=手写镜头|tap:ad-previous|tap:ad-next");
            assertEquals("手写镜头", driver.text("ad-field-shot-0-visual"));
            // The draft starts with video selected; tapping image adds image and tapping video
            // removes video, so only image is left.
            driver.steps("tap:ad-step-0|tap:ad-type-image|tap:ad-type-video");
            assertEquals("[\"image\"]", ad.draft.getJSONArray("selectedTypes").toString());
            // The storyboard is emptied by hand, so the next visit to step 3 shows whether an
            // image draft gets one built.
            ad.set("storyboard", new JSONArray());
            driver.steps("tap:ad-next|tap:ad-next|tap:ad-next");
            assertEquals(3, ad.step);
            assertEquals(0, ad.draft.getJSONArray("storyboard").length());
            // No shot heading is drawn while the storyboard is empty.
            assertFalse(driver.shows("镜头 01"));
        }
    }

    // A 409 reload drops the local edit and reopens the account's version at its revision.
    @Test
    public void conflictReloadReopensTheAccountsVersion() throws Exception {
        try (Driver driver = signedIn()) {
            put(driver, "p1", 0, "晨光咖啡", "草稿");
            AdCraftStudio ad = adcraft(driver);
            driver.tap("ad-project-0");
            put(driver, "p1", 1, "晨光咖啡 Pro", "草稿");
            // Previous saves the local product edit on top of revision 0, which the other device's
            // put has made stale.
            driver.steps("type:ad-field-product=本机修改|tap:ad-previous");
            assertTrue(ad.conflict);
            // Choosing reload drops the local edit: the project keeps id p1, takes revision 2,
            // shows the other device's product, and no copy is added.
            driver.steps("tap:ad-status|tap:重新读取");
            assertFalse(ad.conflict);
            assertEquals("p1", ad.projectId);
            assertEquals(2, ad.revision);
            assertEquals("晨光咖啡 Pro", driver.text("ad-field-product"));
            assertEquals(1, projects(driver).length());
        }
    }

    // Signed out, a project asked for by the account library waits through sign-in (adcraft pending), then opens.
    @Test
    public void signedOutEntryWaitsForSignInThenOpensTheAskedProject() throws Exception {
        try (Driver driver = signedIn()) {
            put(driver, "p1", 0, "晨光咖啡", "方案选择中");
            driver.api("/api/aoe/auth/logout", "POST", new JSONObject());
            // The account library asks for p1 while no session exists, so the studio waits with
            // adcraft pending.
            driver.activity.connected.accounts.openItem(new JSONObject().put("appId", "adcraft").put("suffix", "?project=p1"));
            driver.settle();
            assertEquals("account", driver.activity.connected.page);
            assertEquals("adcraft", driver.activity.connected.pending);
            // Signing in opens the project that was asked for, and its status puts it on step 2.
            driver.steps(LOGIN);
            AdCraftStudio ad = driver.activity.connected.adcraft;
            assertEquals("adcraft", driver.activity.connected.page);
            assertEquals("p1", ad.projectId);
            assertEquals(2, ad.step);
        }
    }
}
