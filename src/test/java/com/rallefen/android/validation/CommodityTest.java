/*
 * Robolectric tests that drive the commodity exchange from its map card through a Driver, checking
 * both the views and the SQLite file the exchange writes under the app's files directory. Every
 * test builds its start point with intro or trader and closes that Driver through
 * try-with-resources. Steps go through play, which drains the exchange's logic-thread looper as
 * well as the main one, so work sent to that thread is finished before the next assertion. query
 * opens a second connection to the same database file to read rows, or to change them behind the
 * app, and tick moves the main looper's clock so the market ticker fires.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The commodity exchange, its intro and the trade, team and platform desks on the local SQLite store. */
@RunWith(RobolectricTestRunner.class)
public class CommodityTest {
    /** On the map, the commodity-exchange card's enter tapped as a user does. */
    static Driver intro() {
        // A fresh Driver per call; the experience state is set before enter so the map is already
        // in that state when the card opens.
        Driver driver = new Driver();
        driver.launch(null);
        driver.activity.experience.state.chapter = 5;
        driver.activity.experience.state.drawingComplete = true;
        driver.enter("commodity-exchange");
        // The card's opening may post work to the logic thread, so this settles rather than
        // returning straight after enter.
        settle(driver);
        return driver;
    }

    /**
     * The intro from above with its enter button tapped, which opens the trading desk on the local
     * store.
     */
    static Driver trader() {
        Driver driver = intro();
        play(driver, "tap:commodity-enter");
        return driver;
    }

    /** Plays steps as Driver does, each one's work on the exchange's logic thread finished too. */
    static void play(Driver driver, String steps) {
        // Each step runs and settles on its own, so a later step sees the pages and rows the
        // earlier one produced.
        for (String step : steps.split("\\|")) {
            driver.steps(step);
            settle(driver);
        }
    }

    /** Settles as Driver does, twice, with the exchange's logic thread idle first each time. */
    static void settle(Driver driver) {
        // Two rounds let work that goes from main to the logic thread and back finish. The looper
        // is checked for null because the logic thread may not have one yet, as when the store has
        // not started.
        for (int i = 0; i < 2; i++) {
            Looper logic = exchange(driver).runtime.thread.getLooper();
            if (logic != null) shadowOf(logic).idle();
            driver.settle();
        }
    }

    /**
     * The exchange object behind the connected panel; the runtime, page and view fields the tests
     * read all hang off it.
     */
    static CommodityTrading exchange(Driver driver) { return driver.activity.connected.commodity; }

    /**
     * The runtime's JSON tree of desk state; tests read keys such as hash, role, modal and
     * fontSize from it.
     */
    static JSONObject state(Driver driver) { return exchange(driver).runtime.tree; }

    /** Places an order through the ticket and returns the toast it answered with. */
    static String order(Driver driver, String code, String side, String qty, String price) {
        // Opening the listing's ticket comes first, so the side spinner and the fields below exist
        // when they are set.
        play(driver, "tap:listing-" + code);
        // Index 1 of the side spinner is the sell side; buy keeps the default selection.
        if (side.equals("sell")) ((Spinner) driver.find("order-side")).setSelection(1);
        // A null price leaves the price field untouched; the Job 2 buy without a price filled at
        // the listing's 68,500.00.
        play(driver, "type:order-qty=" + qty + (price == null ? "" : "|type:order-price=" + price) + "|tap:order-submit");
        return ShadowToast.getTextOfLatestToast();
    }

    /** The store's rows, read beside the app as a second connection. */
    static String query(Driver driver, String sql, String... args) {
        // The same relative path the exchange uses, so this reads the live store; the retry test
        // blocks this path to stop the store from opening.
        File file = new File(driver.activity.getFilesDir(), "commodity-exchange/exchange.db");
        // Opened read-write because tests also send UPDATE statements through this helper to
        // change rows behind the app.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
             Cursor cursor = db.rawQuery(sql, args)) {
            StringBuilder out = new StringBuilder();
            while (cursor.moveToNext()) {
                // Columns are joined by commas and each row ends in ';', so one order reads as
                // "1,buy,2.00,68500.00,已成交;" and no rows give an empty string.
                for (int i = 0; i < cursor.getColumnCount(); i++) out.append(i == 0 ? "" : ",").append(cursor.getString(i));
                out.append(';');
            }
            return out.toString();
        }
    }

    /**
     * Member 1's cash with two decimals, read through query; the starting store gives
     * "500000.00;".
     */
    static final String CASH = "SELECT printf('%.2f', cash) FROM members WHERE id = 1";

    /**
     * The highest id is the last order placed; the trailing ';' is dropped so the number can be
     * used in tags and parameters.
     */
    static String newestOrder(Driver driver) { return query(driver, "SELECT no FROM orders ORDER BY id DESC LIMIT 1").replace(";", ""); }

    /** Scrolls the box on screen, as a user does, and ticks it. */
    static void check(Driver driver, String tag) {
        View box = driver.find(tag);
        // Scrolls the box into view first, and the short wait lets the scroll finish before the
        // tap, so the tap reaches a box that may sit below the visible area.
        box.requestRectangleOnScreen(new Rect(0, 0, box.getWidth(), box.getHeight()), true);
        play(driver, "wait:300|tap:" + tag);
    }

    /** Lets the market ticker's 5 s pass. */
    static void tick(Driver driver) {
        // Moves the main looper's clock by 5000 ms so the ticker's timer fires, then settles so
        // the price updates on the logic thread land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        settle(driver);
    }

    static void chooseRole(Driver driver, String label) {
        // The wait after choosing the role gives the new side's page time to build before the
        // caller looks for its views.
        play(driver, "tap:exchange-roles|tap:" + label + "|wait:200");
    }

    // Job 1: the intro's sections, services, roles, anchors and menu; back closes the menu.
    @Test
    public void introShowsSectionsServicesRolesAnchorsAndMenu() {
        try (Driver driver = intro()) {
            CommodityTrading exchange = exchange(driver);
            assertEquals("intro", exchange.page);
            for (String section : new String[]{"top", "overview", "services", "workflow", "roles", "faq", "closing"})
                driver.find("commodity-section-" + section);
            assertEquals("打开账户中心 ›", driver.text("commodity-service-2"));
            driver.find("commodity-service-5");
            assertEquals("账户中心", driver.text("commodity-role-2"));
            // The answer is looked up inside the FAQ section and starts hidden; tapping its
            // question shows it.
            assertEquals(View.GONE, driver.find("commodity-section-faq").findViewWithTag("commodity-answer-0").getVisibility());
            play(driver, "tap:commodity-faq-0");
            assertEquals(View.VISIBLE, driver.find("commodity-answer-0").getVisibility());
            play(driver, "tap:commodity-hero-0");
            // Hero button 0 scrolls to the services anchor, and a menu entry both scrolls to its
            // anchor and hides the menu.
            assertEquals("services", exchange.view.anchor);
            play(driver, "tap:commodity-menu|tap:commodity-nav-roles");
            assertEquals("roles", exchange.view.anchor);
            assertEquals(View.GONE, exchange.view.menu.getVisibility());
            // Back with the menu open only closes the menu: the panel stays on the commodity page
            // and stays visible.
            play(driver, "tap:commodity-menu|back");
            assertEquals(View.GONE, exchange.view.menu.getVisibility());
            assertEquals("commodity-trading", driver.activity.connected.page);
            assertTrue(driver.activity.connected.visible);
            play(driver, "tap:commodity-closing-0");
            assertEquals("top", exchange.view.anchor);
        }
    }

    // Job 2: the trader's desk starts on SQLite; an order changes the stored data and the page, and survives a reload.
    @Test
    public void traderPlacesAnOrderKeptInTheStore() {
        try (Driver driver = trader()) {
            // ready is true only after the store has opened, so the prices and cash below come
            // from SQLite.
            assertTrue(exchange(driver).runtime.ready);
            assertEquals("68,500.00 元/吨", driver.text("price-CU"));
            assertEquals("500,000.00", driver.text("trade-cash"));
            assertEquals("委托已成交", order(driver, "CU", "buy", "2", null));
            String no = newestOrder(driver);
            // 2 lots at 68,500.00 fill at once; 500,000.00 − 2 × 68,500.00 = 363,000.00 is the
            // cash asserted next.
            assertEquals("1,buy,2.00,68500.00,已成交;", query(driver, "SELECT member, side, printf('%.2f', qty), printf('%.2f', price), status FROM orders WHERE no = ?", no));
            assertEquals("363000.00;", query(driver, CASH));
            assertEquals("#/orders", state(driver).optString("hash"));
            assertEquals("委托价 68,500.00 · 已成交", driver.text("委托价 68,500.00"));
            // The reload runs from the me tab, and the order number is still listed afterwards
            // because it is read back from the store.
            play(driver, "tap:tab-me|tap:desk-reload|tap:tab-orders");
            assertTrue(driver.shows(no));
            play(driver, "tap:tab-market");
            assertEquals("363,000.00", driver.text("trade-cash"));
        }
    }

    // Job 3: the team (leader) side from the intro, and the platform (admin) side through the roles chooser.
    @Test
    public void leaderAndAdminSidesOpen() {
        try (Driver driver = intro()) {
            play(driver, "tap:commodity-leader");
            assertEquals("leader", state(driver).optString("role"));
            assertEquals("交易所 · 团队端", driver.text("交易所 · 团队端"));
            assertEquals("团队概览", driver.text("nav-overview"));
            assertTrue(driver.shows("李娜 · 46,200.00 元"));
            // A name with a quote, a parenthesis and a semicolon is stored as id 3 and shown
            // exactly as typed.
            play(driver, "tap:nav-members|type:member-name=O'Neil'); DROP|type:member-quota=80000|tap:member-add");
            assertEquals("3,O'Neil'); DROP,80000.00;", query(driver, "SELECT id, name, printf('%.2f', quota) FROM members WHERE id = 3"));
            assertTrue(driver.shows("O'Neil'); DROP"));
            // chooseRole switches sides on the same store without leaving the exchange, as the
            // admin pages below show.
            chooseRole(driver, "管理端");
            assertEquals("admin", state(driver).optString("role"));
            assertEquals("交易所 · 管理端", driver.text("交易所 · 管理端"));
            assertEquals("电解铜 CU", driver.text("电解铜 CU"));
            assertEquals("挂牌管理", driver.text("nav-listings"));
        }
    }

    // Job 4: routes and their hash, back through backResult, and links out to the account, the map and the browser.
    @Test
    public void routesBackAndLinksOut() {
        try (Driver driver = trader()) {
            CommodityTrading exchange = exchange(driver);
            play(driver, "tap:tab-orders|tap:tab-me");
            assertEquals("#/me", state(driver).optString("hash"));
            // Each route change adds an entry to routeTrace; the last one carries the hash now
            // shown.
            assertEquals("#/me", exchange.runtime.routeTrace.optJSONObject(exchange.runtime.routeTrace.length() - 1).optString("hash"));
            play(driver, "back");
            assertEquals("#/orders", state(driver).optString("hash"));
            // Back walks the routes in reverse (me, then orders, then market); the next back
            // leaves the desk for the intro and its showcase.
            play(driver, "back|back");
            assertEquals("intro", exchange.page);
            assertEquals(View.VISIBLE, driver.find("commodity-showcase").getVisibility());
            play(driver, "tap:commodity-enter|tap:tab-me|tap:link-rules");
            assertEquals("https://portal.example/apps/commodity-trading/rules/",
                    String.valueOf(shadowOf(driver.activity).getNextStartedActivity().getData()));
            play(driver, "tap:link-account");
            assertEquals("account", driver.activity.connected.page);
            // The account link leaves the commodity page, so the card is entered again before the
            // map link is tried.
            driver.enter("commodity-exchange");
            settle(driver);
            play(driver, "tap:commodity-enter|tap:tab-me|tap:link-map");
            // The map link hides the connected panel rather than opening another page.
            assertFalse(driver.activity.connected.visible);
        }
    }

    // Job 5: the export goes out by request 2118 and is written to the chosen document; a cancel drops it.
    @Test
    public void exportWritesTheDocumentAndACancelDropsIt() throws Exception {
        try (Driver driver = trader()) {
            // The SB buy makes the newest order, which the CSV must list first after its header.
            order(driver, "SB", "buy", "5", null);
            play(driver, "tap:orders-export");
            ShadowActivity.IntentForResult request = shadowOf(driver.activity).peekNextStartedActivityForResult();
            assertEquals(2118, request.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
            assertEquals("text/csv", request.intent.getType());
            // The suggested file name carries an eight-digit date.
            assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).matches("交易导出-\\d{8}\\.csv"));
            File saved = new File(driver.activity.getCacheDir(), "orders.csv");
            // save stands in for the document picker returning the chosen file; the exchange then
            // writes its prepared bytes there.
            play(driver, "save:" + saved.getPath());
            assertEquals("文件已保存", ShadowToast.getTextOfLatestToast());
            String csv = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            // The CSV starts with a byte-order mark, and this row prints quantity 5 and price 4620
            // without decimals, then the time.
            assertTrue(csv.startsWith("\ufeff订单号,品种,方向,数量,价格,状态,时间\n" + newestOrder(driver) + ",大豆,买入,5,4620,已成交,"));
            play(driver, "tap:orders-export");
            play(driver, "cancel");
            // A cancel drops the prepared bytes, and a later export still goes out with request
            // code 2118.
            assertNull(exchange(driver).runtime.exportBytes);
            play(driver, "tap:orders-export");
            assertEquals(2118, shadowOf(driver.activity).peekNextStartedActivityForResult().requestCode);
        }
    }

    // Job 6: share, clipboard, notice, the market ticker's timer and the zh-CN number and date formats.
    @Test
    public void shareCopyTickerAndFormats() {
        try (Driver driver = trader()) {
            play(driver, "tap:listing-CU|tap:order-share");
            Intent chooser = shadowOf(driver.activity).getNextStartedActivity();
            // The share goes through a chooser; the actual send intent sits in its EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("电解铜 68,500.00 元/吨\nhttps://portal.example/apps/commodity-trading/#/market?code=CU", send.getStringExtra(Intent.EXTRA_TEXT));
            play(driver, "type:order-qty=1|tap:order-submit");
            String no = newestOrder(driver);
            play(driver, "tap:copy-" + no);
            ClipboardManager clipboard = (ClipboardManager) driver.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(no, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
            assertEquals("订单号已复制", ShadowToast.getTextOfLatestToast());
            // Order rows show the number, then month/day and hour:minute.
            assertTrue(driver.text(no).matches(no + " · \\d{2}/\\d{2} \\d{2}:\\d{2}"));
            play(driver, "tap:tab-market");
            String before = query(driver, "SELECT price FROM listings ORDER BY id");
            tick(driver);
            // One tick rewrites the stored listing prices, and the CU price stays in the zh-CN
            // grouped format.
            assertFalse(before.equals(query(driver, "SELECT price FROM listings ORDER BY id")));
            assertTrue(driver.text("price-CU").matches("\\d{2},\\d{3}\\.\\d{2} 元/吨"));
        }
    }

    // The order rules: required fields, the team's quota, holdings for a sale, waiting orders, cancel, and a fill on a tick.
    @Test
    public void orderRulesQuotaHoldingsWaitingAndCancel() {
        try (Driver driver = trader()) {
            assertEquals("请输入委托数量", order(driver, "CU", "buy", "", null));
            // 3 lots at 68,500.00 come to 205,500.00, which is refused against the team's quota;
            // the ticket stays open, so back closes it and modal returns to 0.
            assertEquals("超出团队授信额度", order(driver, "CU", "buy", "3", null));
            play(driver, "back");
            assertEquals(0, state(driver).optInt("modal"));
            // Member 1 holds no AU, so a sale of 1 is refused.
            assertEquals("持仓不足", order(driver, "AU", "sell", "1", null));
            play(driver, "back");
            // A limit of 68,000 is below the market's 68,500, so the order waits instead of
            // filling.
            assertEquals("委托已提交，等待成交", order(driver, "CU", "buy", "1", "68000"));
            String waiting = newestOrder(driver);
            play(driver, "tap:cancel-" + waiting);
            assertEquals("已撤单;", query(driver, "SELECT status FROM orders WHERE no = ?", waiting));
            // After the cancel, cash is back at the starting 500,000.00.
            assertEquals("500000.00;", query(driver, CASH));
            // Placing an order moves the desk to #/orders, where the ticker stops, so the market
            // tab is opened again first.
            play(driver, "tap:tab-market");
            order(driver, "CU", "buy", "1", "68400");
            String filled = newestOrder(driver);
            // Lowering CU to 68,000 through the second connection puts the market below the 68,400
            // limit, so the next tick can fill it.
            query(driver, "UPDATE listings SET price = 68000 WHERE code = 'CU'");
            play(driver, "tap:tab-market");
            tick(driver);
            assertEquals("已成交;", query(driver, "SELECT status FROM orders WHERE no = ?", filled));
            // 500,000.00 − 68,400.00 = 431,600.00: the order fills at its limit, not at the
            // lowered 68,000.
            assertEquals("431600.00;", query(driver, CASH));
        }
    }

    // The team and the platform govern the trader: a paused member is refused, a suspended listing leaves the market.
    @Test
    public void pausedMemberAndSuspendedListingAreRefused() {
        try (Driver driver = intro()) {
            play(driver, "tap:commodity-leader|tap:mobile-menu|tap:成员管理|wait:200");
            assertEquals("#/members", state(driver).optString("hash"));
            // Unticking member 1's box pauses it, stored as active 0.
            check(driver, "active-1");
            assertFalse(((CheckBox) driver.find("active-1")).isChecked());
            assertEquals("0;", query(driver, "SELECT active FROM members WHERE id = 1"));
            chooseRole(driver, "管理端");
            check(driver, "listed-AU");
            assertEquals("0;", query(driver, "SELECT active FROM listings WHERE code = 'AU'"));
            // A price of 0 is refused and the ticket keeps its fields; the lower-case code is
            // stored as NI with the unit 吨.
            play(driver, "type:listing-code=ni|type:listing-name=镍|type:listing-price=0|tap:listing-add");
            assertEquals("请输入挂牌价格", ShadowToast.getTextOfLatestToast());
            play(driver, "type:listing-price=125000|tap:listing-add");
            assertEquals("NI,镍,吨,125000.00;", query(driver, "SELECT code, name, unit, printf('%.2f', price) FROM listings WHERE code = 'NI'"));
            chooseRole(driver, "交易端");
            // On the trader side the suspended AU is gone, the new NI is listed, and member 1's
            // order is refused because it is paused.
            assertFalse(driver.shows("黄金 AU"));
            assertTrue(driver.shows("镍 NI"));
            assertEquals("账户已被团队暂停交易", order(driver, "NI", "buy", "1", null));
        }
    }

    // The platform's audit finds a changed order, and a reset brings back the initial data; the font size is kept in storage.
    @Test
    public void auditFindsATamperedOrderResetAndFontSize() {
        try (Driver driver = trader()) {
            order(driver, "SB", "buy", "2", null);
            chooseRole(driver, "管理端");
            play(driver, "tap:nav-audit|tap:audit-run");
            // The store's initial order plus the SB buy make 2 records.
            assertEquals("共 2 笔，账本完整", driver.text("audit-result"));
            // Changing row 2 behind the app makes the audit report that record as not matching.
            query(driver, "UPDATE orders SET qty = 20 WHERE id = 2");
            play(driver, "tap:audit-run");
            assertEquals("第 2 笔记录与账本不符", driver.text("audit-result"));
            // After confirming, a reset leaves only the one initial order.
            play(driver, "tap:nav-settings|tap:data-reset|tap:reset-confirm");
            assertEquals("已恢复初始数据", ShadowToast.getTextOfLatestToast());
            assertEquals("1;", query(driver, "SELECT COUNT(*) FROM orders"));
            ((Spinner) driver.find("font-size")).setSelection(1);
            settle(driver);
            assertEquals("large", state(driver).optString("fontSize"));
            assertEquals("large", driver.activity.getSharedPreferences("local-exchange-settings", 0).getString("fontSize", null));
            chooseRole(driver, "交易端");
            // The size survives a role switch because it is kept in shared preferences, and
            // ticking the large box again removes the stored key.
            assertEquals("large", state(driver).optString("fontSize"));
            play(driver, "tap:tab-me");
            check(driver, "font-large");
            assertNull(driver.activity.getSharedPreferences("local-exchange-settings", 0).getString("fontSize", null));
        }
    }

    // A store that cannot open is reported through the error service: the retry screen, which opens the desk once it can.
    @Test
    public void storeThatCannotOpenShowsTheRetry() {
        try (Driver driver = intro()) {
            File blocked = new File(driver.activity.getFilesDir(), "commodity-exchange/exchange.db");
            // A directory at the database path makes the open fail, which the runtime records as
            // its error and shows the retry screen for.
            assertTrue(blocked.mkdirs());
            play(driver, "tap:commodity-enter");
            assertTrue(exchange(driver).runtime.error.startsWith("本地交易库未能打开："));
            assertTrue(driver.shows("工作台未能完成加载"));
            // Once the directory is deleted, retry opens the store and the desk shows the starting
            // cash.
            assertTrue(blocked.delete());
            play(driver, "tap:exchange-retry");
            assertEquals("500,000.00", driver.text("trade-cash"));
        }
    }

    // The ticker runs only on the market page while the desk is in the foreground; back closes an open ticket first.
    @Test
    public void tickerFollowsPageAndForegroundBackClosesTheTicket() {
        try (Driver driver = trader()) {
            CommodityTrading exchange = exchange(driver);
            // Timer key 1 is the market ticker: it exists on the market page and is removed when
            // another tab opens.
            assertTrue(exchange.runtime.timers.containsKey(1));
            play(driver, "tap:tab-orders");
            assertFalse(exchange.runtime.timers.containsKey(1));
            play(driver, "tap:tab-market");
            // pause removes the ticker even on the market page, and resume starts it again.
            exchange.pause();
            settle(driver);
            assertFalse(exchange.runtime.timers.containsKey(1));
            exchange.resume();
            settle(driver);
            assertTrue(exchange.runtime.timers.containsKey(1));
            play(driver, "tap:listing-SB");
            assertTrue(state(driver).optInt("modal") > 0);
            // Opening a ticket focuses its quantity field, and back closes the ticket while
            // staying on the exchange page.
            assertTrue(driver.find("order-qty").isFocused());
            play(driver, "back");
            assertEquals(0, state(driver).optInt("modal"));
            assertEquals("exchange", exchange.page);
        }
    }
}
