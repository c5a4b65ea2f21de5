/*
 * Drives the U卡 pages inside MainActivity's connected flow under Robolectric, through a Driver
 * that launches the activity and runs tap, type, back, wait and save steps. Each test starts with
 * open, which sets the story to chapter 5, signs up when asked, and enters the asset exchange so
 * the connected page is ucard. The tests then read a.connected.ucard (path, view, runtime) and the
 * shown texts. Some change the server directly through ApiClient, as another device would. The
 * helpers turn script attrs ids into driver tags, list the shown card names, and wait for dialogs
 * the page's script blocks on.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ELIO U卡: the script's pages in UcardView, its inputs, links and back, the export and the host's services. */
@RunWith(RobolectricTestRunner.class)
public class UcardTest {

    // ---- the jobs ----

    @Test
    public void enteringTheAssetExchangeShowsTheCardChoice() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, false);
            assertEquals("/", a.connected.ucard.path);
            // The first argument is only the failure message, so a failing run prints every shown
            // text.
            assertTrue(shown(d).toString(), shown(d).containsAll(List.of("用户选卡", "晨光咖啡月卡", "¥1,280.00 · 余量 5", "有效期至 2026/06/30")));
            // The sticky bar's first child is the link back to the map, the same link a later test
            // taps to leave.
            assertEquals("‹ 返回地图", text(a.connected.ucard.view.sticky.getChildAt(0)));
        }
    }

    @Test
    public void searchCheckboxCategoryAndTheConfirmationChooseACard() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            // tag turns the script's attrs id into the driver tag ucard-node-N, so the typed query
            // reaches the rendered search field; here it leaves one card.
            d.steps("type:" + tag(d, "card-search") + "=健身");
            assertEquals(List.of("动力健身季卡"), cards(d));
            // Typing an empty query clears the search, so the next filter starts from every card.
            d.steps("type:" + tag(d, "card-search") + "=");
            node(d, "available-only").performClick();
            d.settle();
            // cards reports names in its own fixed order, so this list checks which cards show,
            // not their order on screen.
            assertEquals(List.of("晨光咖啡月卡", "动力健身季卡"), cards(d));
            ((Spinner) node(d, "card-category")).setSelection(1);
            d.settle();
            assertEquals(List.of("晨光咖啡月卡"), cards(d));

            d.tap(node(d, "choose-card-1"));
            d.settle();
            // Tapping a card opens the confirmation dialog, which shows the card's name with its
            // price.
            assertTrue(shown(d).contains("晨光咖啡月卡 · ¥99.00"));
            d.tap(a.connected.ucard.view.overlay); // outside the dialog: the backdrop's mousedown
            d.settle();
            // A GONE overlay means the dialog closed without choosing, so the card is opened again
            // to confirm.
            assertEquals(View.GONE, a.connected.ucard.view.overlay.getVisibility());
            d.tap(node(d, "choose-card-1"));
            d.settle();
            d.steps("tap:确认选择");
            // Confirming while signed in shows a toast, closes the overlay and re-renders the
            // card's line with its price and remaining count.
            assertEquals("已选择晨光咖啡月卡", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, a.connected.ucard.view.overlay.getVisibility());
            assertTrue(shown(d).contains("¥99.00 · 余量 19"));
        }
    }

    @Test
    public void roleLinksMoveBetweenPagesBackWalksTheHistoryAndTheMapLinkLeaves() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            // Two role links in a row leave a history of /, /provider and /platform for back to
            // walk.
            d.steps("tap:卡商工作台|tap:平台管理");
            assertEquals("/platform", a.connected.ucard.path);
            assertTrue(shown(d).contains("待审核"));
            // Each back pops exactly one page: first to /provider, then to /.
            d.steps("back");
            assertEquals("/provider", a.connected.ucard.path);
            assertTrue(shown(d).contains("发行新卡"));
            d.steps("back");
            assertEquals("/", a.connected.ucard.path);
            // From the first page the map link leaves the flow; the 400 ms wait passes before
            // visible is checked.
            d.steps("tap:‹ 返回地图|wait:400");
            assertFalse(a.connected.visible);
        }
    }

    @Test
    public void exportingConsumerDataSavesTheMembersJson() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            // A selection made over the API, as another device would make it, gives the export
            // something to contain.
            choose(a, "card-1");
            d.steps("tap:我的 ELIO|tap:导出消费数据");
            // peek leaves the started intent in place; the request code and the suggested title
            // tie it to this export.
            ShadowActivity.IntentForResult save = shadowOf(a).peekNextStartedActivityForResult();
            assertEquals(2120, save.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
            assertEquals("ELIO-consumer-data.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
            File file = File.createTempFile("elio", ".json");
            file.deleteOnExit();
            // The save step hands the temp file back as the chosen document; the page writes its
            // JSON there and shows a toast.
            d.steps("save:" + file);
            assertEquals("文件已保存", ShadowToast.getTextOfLatestToast());
            // Reading the file back as UTF-8 JSON checks both the member name and the selection
            // made above.
            JSONObject data = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            assertEquals("elio01", data.getJSONObject("member").getString("name"));
            assertEquals("晨光咖啡月卡", data.getJSONArray("selections").getJSONObject(0).getString("name"));
        }
    }

    @Test
    public void myElioFormatsCopiesWithATimedLabelAndCancelsAfterConfirming() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            choose(a, "card-1");
            d.steps("tap:我的 ELIO");
            assertTrue(shown(d).contains("已选 1 张卡 · 合计 ¥99.00"));
            // The choice time varies, so only its yyyy/MM/dd HH:mm shape after the price is
            // matched.
            assertTrue(shown(d).stream().anyMatch(line -> line.matches("¥99\\.00 · 选择于 \\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")));
            d.steps("tap:复制会员号");
            // Copying puts the member number on the clipboard under the label asserted below, and
            // the button's text switches to the copied notice until 1600 ms have passed.
            ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("100001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("ELIO", clipboard.getPrimaryClip().getDescription().getLabel().toString());
            assertTrue(shown(d).contains("已复制"));
            d.steps("wait:1600");
            assertTrue(shown(d).contains("复制会员号"));

            AlertDialog confirm = confirm(d, "cancel-sel-1");
            // The confirm message quotes the selected card's name; answering with the positive
            // button cancels the selection, and the summary drops to zero cards.
            assertEquals("确定取消选择「晨光咖啡月卡」？", text(confirm.findViewById(android.R.id.message)));
            d.steps("tap:确定");
            assertEquals("已取消选择", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(d).contains("已选 0 张卡 · 合计 ¥0.00"));
        }
    }

    // ---- the rules they rest on ----

    @Test
    public void theSignInLinkOpensTheAccountPageAndSigningInComesBackToThePage() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, false);
            d.steps("tap:我的 ELIO");
            assertTrue(shown(d).contains("登录后查看你的 U卡与消费数据。"));
            d.steps("tap:登录 / 注册");
            // The sign-in link moves the flow to the account page and records ucard as pending,
            // which brings the user back afterwards.
            assertEquals("account", a.connected.page);
            assertEquals("ucard", a.connected.pending);
            // Switches the form to registration, then fills in the identifier, both password
            // fields and the invite code.
            d.steps("tap:account-auth-switch|type:login-identifier=elio02|type:login-password=secret123|type:account-register-confirm=secret123"
                    + "|type:account-register-invite=aoe0-000-001");
            // The consent box is clicked on the view itself rather than through a tap step.
            d.find("account-register-consent").performClick();
            d.steps("tap:login-submit");
            // After registering, the flow returns to ucard on /me, the page that asked for
            // sign-in.
            assertEquals("ucard", a.connected.page);
            assertEquals("/me", a.connected.ucard.path);
            assertTrue(shown(d).contains("elio02"));
        }
    }

    @Test
    public void choosingSignedOutAsksToSignInFirst() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, false);
            d.tap(node(d, "choose-card-1"));
            d.settle();
            d.steps("tap:确认选择");
            // Confirming a choice while signed out is refused with a toast and takes the same
            // detour to the account page, with ucard pending.
            assertEquals("请先登录后再选卡。", ShadowToast.getTextOfLatestToast());
            assertEquals("account", a.connected.page);
            assertEquals("ucard", a.connected.pending);
        }
    }

    @Test
    public void identityLeavesForTheBrowserAndAnchorsScrollTheirPage() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            d.steps("tap:我的 ELIO|tap:实名认证");
            Intent browser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // Identity leaves through an ACTION_VIEW intent while the page stays on /me.
            assertEquals("https://portal.example/ucard/_identity", browser.getDataString());
            assertEquals("/me", a.connected.ucard.path);

            d.steps("tap:平台管理|tap:审核|wait:400");
            // The anchor link scrolls the page's scroll view down without changing the path.
            assertTrue(a.connected.ucard.view.scroll.getScrollY() > 0);
            assertEquals("/platform", a.connected.ucard.path);
        }
    }

    @Test
    public void backClosesTheDialogDismissesAConfirmAndLeavesFromTheFirstPage() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            d.tap(node(d, "choose-card-1"));
            d.settle();
            d.steps("back");
            // With the choice dialog open, back closes only the dialog and keeps the path.
            assertEquals(View.GONE, a.connected.ucard.view.overlay.getVisibility());
            assertEquals("/", a.connected.ucard.path);

            choose(a, "card-1");
            d.steps("tap:我的 ELIO");
            AlertDialog confirm = confirm(d, "cancel-sel-1");
            // Back while the confirm shows dismisses it, and the selection stays.
            a.onBackPressed();
            d.settle();
            assertFalse(confirm.isShowing());
            assertTrue(shown(d).contains("已选 1 张卡 · 合计 ¥99.00"));
            // The first back returns from /me to /; the second leaves the flow from the first
            // page.
            d.steps("back|back|wait:400");
            assertFalse(a.connected.visible);
        }
    }

    @Test
    public void aHiddenDialogOpensNoOverlayAndAnAnchorInTheFixedLayerLeavesThePageAsItIs() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, false);
            UcardView view = a.connected.ucard.view;
            // render takes a hand-built tree: a dialog-role node hidden by display none, and a
            // fixed-position node whose attrs id is bar.
            view.render(new JSONObject("{path:'/',root:{id:1,type:'div',children:["
                    + "{id:2,type:'div',attrs:{role:'dialog'},style:{display:'none'},children:[{id:3,type:'#text',text:'已隐藏'}]},"
                    + "{id:4,type:'div',attrs:{id:'bar'},style:{position:'fixed'},children:[{id:5,type:'#text',text:'固定栏'}]}]}}"));
            // Anchoring to a node in the fixed layer must not scroll, and the hidden dialog must
            // not raise the overlay.
            view.anchor("bar");
            d.settle();
            assertEquals(View.GONE, view.overlay.getVisibility());
            assertEquals(0, view.scroll.getScrollY());
            assertTrue(shown(d).contains("固定栏"));
        }
    }

    @Test
    public void aProviderIssuesACardThePlatformApprovesItAndItJoinsTheChoice() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, true);
            d.steps("tap:卡商工作台");
            d.steps("type:" + tag(d, "issue-name") + "=晚风书店年卡|type:" + tag(d, "issue-stock") + "=3");
            d.steps("tap:提交审核");
            // Submitting without a price fails the 0-100000 range check shown on the page.
            assertTrue(shown(d).contains("价格须在 0-100000 元之间。"));
            d.steps("type:" + tag(d, "issue-price") + "=365");
            ((Spinner) node(d, "issue-category")).setSelection(2);
            d.settle();
            d.steps("tap:提交审核");
            assertEquals("已提交，等待平台审核", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(d).contains("¥365.00 · 数量 3 · 待审核"));

            d.steps("tap:平台管理");
            assertTrue(shown(d).contains("elio01 · 运动 · ¥365.00 · 数量 3"));
            // approve-card-4 is the attrs id of the new card; approving it puts it on sale and
            // empties the pending list.
            d.tap(node(d, "approve-card-4"));
            d.settle();
            assertEquals("已上架晚风书店年卡", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(d).contains("没有待审核的卡。"));
            d.steps("tap:用户选卡");
            assertTrue(cards(d).contains("晚风书店年卡"));
        }
    }

    @Test
    public void aSaveThatCannotBeWrittenSaysSo() throws Exception {
        try (Driver d = new Driver()) {
            open(d, true);
            // A path inside a folder that does not exist cannot be written, so the page reports
            // the failed save.
            d.steps("tap:我的 ELIO|tap:导出消费数据|save:" + new File(System.getProperty("java.io.tmpdir"), "missing-folder/elio.json"));
            assertEquals("文件未能保存，请重试", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void gridTracksOfMinmaxInsideRepeatShareTheWidthLeftByTheGaps() throws Exception {
        // tracks expands repeat(3, minmax(0, 1fr)) into three 1fr tracks.
        assertEquals(List.of("1fr", "1fr", "1fr"), UcardLayout.tracks("repeat(3, minmax(0, 1fr))"));
        try (Driver d = new Driver()) {
            open(d, true);
            d.steps("tap:平台管理");
            android.view.ViewGroup grid = (android.view.ViewGroup) node(d, "stats");
            View first = grid.getChildAt(0), last = grid.getChildAt(2);
            // The columns must be equal, and the last one must end within 2 px of the grid's inner
            // right edge, which allows for rounding of the width the gaps leave.
            assertEquals(first.getWidth(), last.getWidth());
            assertTrue(last.getRight() <= grid.getWidth() - grid.getPaddingRight());
            assertTrue(last.getRight() >= grid.getWidth() - grid.getPaddingRight() - 2);
        }
    }

    @Test
    public void anUnreachableServerShowsTheReasonOnThePage() throws Exception {
        try (Driver d = new Driver()) {
            MainActivity a = open(d, false);
            // Every request now throws ConnectException, so the member page shows the network
            // message yet keeps its path.
            a.connected.ucard.runtime.transport = (url, method, body, headers, owner) -> { throw new java.net.ConnectException(); };
            d.steps("tap:我的 ELIO");
            assertTrue(shown(d).toString(), shown(d).contains("网络不可用，请检查网络连接。"));
            assertEquals("/me", a.connected.ucard.path);
        }
    }

    // ---- helpers ----

    /** On the map (signed in with the app's own client when asked), the U卡 opened by the asset exchange card's enter. */
    static MainActivity open(Driver d, boolean signedIn) throws Exception {
        MainActivity a = d.launch(null);
        // Chapter 5 with the drawing complete puts the launch on the map, where the card can be
        // entered.
        a.experience.state.chapter = 5;
        a.experience.state.drawingComplete = true;
        if (signedIn) d.signUp("elio01");
        d.enter("asset-exchange");
        assertEquals("ucard", a.connected.page);
        return a;
    }

    /** Another device of the same member chooses the card. */
    static void choose(MainActivity a, String card) throws Exception {
        // Posts the selection straight to the server with the activity's own client, outside the
        // page.
        new ApiClient(a).json("/ucard/api/v1/selections", "POST", new JSONObject().put("cardId", card));
    }

    /** The view of the rendered node whose attrs id is the given one. */
    static View node(Driver d, String id) { return d.find(tag(d, id)); }

    static String tag(Driver d, String id) {
        JSONObject tree = d.activity.connected.ucard.runtime.tree;
        // Finds the node in the runtime's tree whose attrs carry the given id, and builds the
        // driver tag from its numeric node id.
        return "ucard-node-" + UcardView.findAttr(tree.optJSONObject("root"), "id", id).optInt("id");
    }

    /** The names of the cards the choice shows. */
    static List<String> cards(Driver d) {
        List<String> names = new ArrayList<>();
        // The fixed array sets the order of the result; a name that is not among the shown texts
        // is left out.
        for (String name : new String[]{"晨光咖啡月卡", "地铁通勤卡", "动力健身季卡", "晚风书店年卡"}) if (shown(d).contains(name)) names.add(name);
        return names;
    }

    /** Clicks the node whose script asks to confirm; the script waits for the answer, so this waits for the dialog alone. */
    static AlertDialog confirm(Driver d, String id) {
        node(d, id).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void until(BooleanSupplier condition) {
        // Polls for up to 10 s, idling the main looper on each pass and yielding so other threads
        // can progress, and fails with timed out after that.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** The shown texts without their tags. */
    static List<String> shown(Driver d) {
        // Removes one leading bracketed tag and its space, so "[x] text" becomes "text".
        return d.texts().stream().map(line -> line.replaceFirst("^\\[[^\\]]*\\] ", "")).toList();
    }

    static String text(View view) { return ((android.widget.TextView) view).getText().toString(); }
}
