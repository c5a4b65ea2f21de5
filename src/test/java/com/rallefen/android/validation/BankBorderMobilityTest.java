/*
 * Opens the digital bank, cross-border payment and future mobility pages from their map cards and
 * checks their content, in-page jumps, outbound links, pause and resume, and the way back to the
 * map. onMap gives every test a launched driver with the experience marked finished; enter opens a
 * card, and the page objects are read off the activity's connected flow. A jump is checked by
 * comparing the scroll view's offset with the target section's position after a 300 ms wait. The
 * static amount helpers, and a CrossBorder built outside any activity and fed the shipped rates
 * file, are tested directly.
 */
package com.rallefen.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The digital bank, cross border and future mobility pages, opened from their map cards. */
@RunWith(RobolectricTestRunner.class)
public class BankBorderMobilityTest {
    /** On the map. */
    static Driver onMap() {
        Driver driver = new Driver();
        driver.launch(null);
        // The chapter and the drawing flag are written into the state directly rather than played
        // through.
        driver.activity.experience.state.chapter = 5;
        driver.activity.experience.state.drawingComplete = true;
        return driver;
    }

    /** Opens the mobility page, which asks for a frame on every frame while its art shows. */
    static FutureMobility mobility(Driver driver) {
        // traffic is the card id that opens the mobility page.
        driver.enter("traffic");
        return driver.activity.connected.futureMobility;
    }

    /** The tag of the link to href. */
    static String link(Map<String, String> targets, String href) {
        // Returns the first tag whose target equals href; throwing keeps a missing link from
        // turning into a tap on a null tag.
        for (Map.Entry<String, String> entry : targets.entrySet()) if (entry.getValue().equals(href)) return entry.getKey();
        throw new IllegalStateException("no link to " + href);
    }

    /**
     * Pops the next activity the page started, or null when none was started.
     */
    static Intent started(Driver driver) { return shadowOf(driver.activity).getNextStartedActivity(); }

    /** Lets the fade back to the map end; true when the map shows again. */
    static boolean onTheMap(Driver driver) {
        // The 300 ms wait lets the fade finish; the map counts as shown only when the flow is
        // hidden, no longer returning and its host is GONE.
        driver.steps("wait:300");
        ConnectedFlow flow = driver.activity.connected;
        return !flow.visible && !flow.returningToMap && flow.host.getVisibility() == View.GONE;
    }

    // Job 1: the bank page from its content, its menu, sections and links (mail, map), back.
    @Test
    public void digitalBankShowsSectionsJumpsMailsAndReturns() {
        try (Driver driver = onMap()) {
            driver.enter("digital-bank");
            DigitalBankView bank = driver.activity.connected.digitalBank.view;
            assertTrue(driver.find("bank-page").isShown());
            assertTrue(driver.shows("让支付融入"));
            // The hero image is already decoded into a bitmap by the time the page shows.
            assertNotNull(((BitmapDrawable) bank.heroImage.getDrawable()).getBitmap());
            // Picking a menu entry closes the menu and scrolls until the scroll offset equals the
            // section's y, and lastJump records the anchor id.
            driver.steps("tap:bank-menu|tap:bank-nav-technology|wait:300");
            assertEquals(View.GONE, bank.menu.getVisibility());
            assertEquals("technology", bank.lastJump);
            assertEquals(bank.y(driver.find("bank-section-technology")), bank.scroll.getScrollY());
            driver.steps("tap:bank-contact|wait:300");
            assertEquals("contact", bank.lastJump);
            // The mail link starts SENDTO with the mailto address as its data.
            driver.tap(link(bank.linkTargets, "mailto:hello@sample-bank.example"));
            Intent mail = started(driver);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:hello@sample-bank.example", mail.getDataString());
            // Once Robolectric checks that intents resolve, no mail app is found and the page
            // shows a toast instead.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            driver.tap(link(bank.linkTargets, "mailto:hello@sample-bank.example"));
            assertEquals("未找到邮件应用", ShadowToast.getTextOfLatestToast());
            // The /world-map link closes the page and fades back to the map.
            driver.tap(link(bank.linkTargets, "/world-map"));
            assertTrue(onTheMap(driver));
            driver.enter("digital-bank");
            // Back first closes the open menu and leaves the page shown; a second back returns to
            // the map.
            driver.steps("tap:bank-menu|back");
            assertEquals(View.GONE, bank.menu.getVisibility());
            assertTrue(driver.activity.connected.visible);
            driver.steps("back");
            assertTrue(onTheMap(driver));
        }
    }

    // Job 2: the quote from the content's rates, typed, swapped and confirmed; anchors, the map and browser links, back.
    @Test
    public void crossBorderQuotesSwapsConfirmsJumpsAndLinks() {
        try (Driver driver = onMap()) {
            driver.enter("payment");
            CrossBorderView page = driver.activity.connected.crossBorder.view;
            // The opening quote is 10,000 CNY at 3,451.20 VND, since 10,000 × 3,451.2 =
            // 34,512,000.
            assertEquals("1 CNY = 3,451.20 VND", driver.text("cross-rate"));
            assertEquals("34,512,000", driver.text("cross-receive"));
            // Typing 100,000 gives 345,120,000, and once the quote has changed the rate loses its
            // trailing zero.
            driver.steps("type:cross-amount=100000");
            assertEquals("345,120,000", driver.text("cross-receive"));
            assertEquals("1 CNY = 3,451.2 VND", driver.text("cross-rate"));
            // Swapping turns the amount into 100,000 VND: 100,000 / 3,451.2 ≈ 28.975, shown half
            // up as 28.98, and 1 / 3,451.2 ≈ 0.00029 shows as 0.0003.
            driver.tap("cross-swap");
            assertEquals("VND ⌄", driver.text("cross-from"));
            assertEquals("CNY ⌄", driver.text("cross-to"));
            assertEquals("28.98", driver.text("cross-receive"));
            assertEquals("1 VND = 0.0003 CNY", driver.text("cross-rate"));
            // Send shows the ready label, which reverts after 1,500 ms.
            driver.tap("cross-send");
            assertEquals("安全通道已就绪 ✓", driver.text("cross-send"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals("继续安全汇款", driver.text("cross-send"));
            driver.steps("tap:cross-transfer|wait:300");
            assertEquals("transfer", page.lastJump);
            assertEquals(page.y(driver.find("cross-section-transfer")), page.scroll.getScrollY());
            // A #routing link jumps in the same way as the nav controls.
            driver.tap(link(page.linkTargets, "#routing"));
            assertEquals("routing", page.lastJump);
            driver.steps("tap:cross-top|wait:300");
            assertEquals("top", page.lastJump);
            // The top jump scrolls back to offset 0.
            assertEquals(0, page.scroll.getScrollY());
            // A root-relative link opens in the browser against the portal origin, with the
            // browsable category.
            driver.tap(link(page.linkTargets, "/apps/gow/"));
            Intent browser = started(driver);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://portal.example/apps/gow/", browser.getDataString());
            assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            driver.tap(link(page.linkTargets, "/apps/gow/"));
            assertEquals("未找到可打开此页面的浏览器", ShadowToast.getTextOfLatestToast());
            driver.tap(link(page.linkTargets, "/world-map"));
            assertTrue(onTheMap(driver));
            driver.enter("payment");
            // Reopening the page keeps the swapped quote.
            assertEquals("28.98", driver.text("cross-receive"));
            driver.steps("back");
            assertTrue(onTheMap(driver));
        }
    }

    // Job 3: the product page from its content and image, its carousel and colour controls, its links, back.
    @Test
    public void futureMobilityShowsTheProductTurnsCardsAndColoursAndReturns() {
        try (Driver driver = onMap()) {
            FutureMobility mobility = mobility(driver);
            FutureMobilityView page = mobility.view;
            assertTrue(driver.shows("TIME App 城市出行全新上线"));
            // The hero bitmap decodes at 120 px wide.
            assertEquals(120, ((BitmapDrawable) page.heroImage.getDrawable()).getBitmap().getWidth());
            // Two nexts from card 0 reach card 2 and select its dot; dot 4 is the last card, so
            // next is disabled there, and prev from it gives 3.
            driver.steps("tap:mobility-next|tap:mobility-next");
            assertEquals(2, mobility.card);
            assertTrue(driver.find("mobility-dot-2").isSelected());
            driver.steps("tap:mobility-dot-4");
            assertFalse(driver.find("mobility-next").isEnabled());
            driver.steps("tap:mobility-prev");
            assertEquals(3, mobility.card);
            // Choosing gold selects its control and deselects sky, so only one colour is on at a
            // time.
            driver.steps("tap:mobility-theme-gold");
            assertEquals("gold", mobility.metal);
            assertTrue(driver.find("mobility-theme-gold").isSelected());
            assertFalse(driver.find("mobility-theme-sky").isSelected());
            driver.steps("tap:mobility-launch|wait:300");
            // The launch jump cannot scroll past the end, so the offset is the section's top,
            // clamped to the body height minus the viewport height.
            assertEquals(Math.min(page.topInBody(driver.find("mobility-section-launch")),
                    page.body.getHeight() - page.scroll.getHeight()), page.scroll.getScrollY());
            // The bare # link jumps to the top section.
            driver.steps("tap:" + link(page.linkTargets, "#") + "|wait:300");
            assertEquals(page.topInBody(driver.find("mobility-section-top")), page.scroll.getScrollY());
            driver.tap(link(page.linkTargets, "/world-map"));
            assertTrue(onTheMap(driver));
            driver.enter("traffic");
            driver.steps("back");
            assertTrue(onTheMap(driver));
        }
    }

    // Job 4: each page's motion stops as the activity pauses, starts again as it resumes, and the pages close with it.
    @Test
    public void pagesPauseResumeAndCloseWithTheActivity() {
        try (Driver driver = onMap()) {
            ConnectedFlow flow = driver.activity.connected;
            driver.enter("digital-bank");
            // Each page keeps its motion while resumed; pause sets it to null and resume puts one
            // back.
            assertNotNull(flow.digitalBank.view.floating);
            driver.controller.pause();
            assertNull(flow.digitalBank.view.floating);
            driver.controller.resume();
            assertNotNull(flow.digitalBank.view.floating);
            driver.steps("back");
            driver.enter("payment");
            assertNotNull(flow.crossBorder.view.motion);
            driver.controller.pause();
            assertNull(flow.crossBorder.view.motion);
            driver.controller.resume();
            assertNotNull(flow.crossBorder.view.motion);
            driver.steps("back");
            mobility(driver);
            // After a jump to #performance the mobility page ticks; pause stops the ticking and
            // resume starts it again.
            driver.steps("tap:" + link(flow.futureMobility.view.linkTargets, "#performance") + "|wait:300");
            assertTrue(flow.futureMobility.view.ticking);
            driver.controller.pause();
            assertFalse(flow.futureMobility.view.ticking);
            driver.controller.resume();
            assertTrue(flow.futureMobility.view.ticking);
            // Destroying the activity closes all three pages, shuts down each page's worker and
            // removes every child view.
            driver.controller.pause().stop().destroy();
            driver.controller = null;
            assertTrue(flow.digitalBank.closed && flow.crossBorder.closed && flow.futureMobility.closed);
            assertTrue(flow.digitalBank.worker.isShutdown() && flow.crossBorder.worker.isShutdown()
                    && flow.futureMobility.worker.isShutdown());
            assertEquals(0, flow.digitalBank.view.getChildCount() + flow.crossBorder.view.getChildCount()
                    + flow.futureMobility.view.getChildCount());
        }
    }

    // The rules the jobs rest on.

    @Test
    public void everyJumpOfTheThreePagesFindsItsSection() {
        try (Driver driver = onMap()) {
            driver.enter("digital-bank");
            DigitalBankView bank = driver.activity.connected.digitalBank.view;
            assertJumps(bank.anchors, bank.linkTargets, "top", "overview", "technology", "compare", "contact");
            driver.steps("back|wait:300");
            driver.enter("payment");
            CrossBorderView cross = driver.activity.connected.crossBorder.view;
            assertJumps(cross.anchors, cross.linkTargets, "top", "overview", "routing", "compare", "transfer");
            driver.steps("back|wait:300");
            FutureMobilityView mobility = mobility(driver).view;
            assertJumps(mobility.anchors, mobility.linkTargets, "top", "highlights", "performance", "launch");
        }
    }

    /** The controls' anchors and every "#…" link ("#" alone is "top") name a section of the page. */
    static void assertJumps(Map<String, View> anchors, Map<String, String> links, String... controls) {
        // Every control id must have an anchor, and every # link must name one, with the bare #
        // read as top.
        for (String id : controls) assertNotNull(id, anchors.get(id));
        for (String href : links.values())
            if (href.startsWith("#")) assertNotNull(href, anchors.get(href.length() == 1 ? "top" : href.substring(1)));
    }

    @Test
    public void amountsParseTheirLeadingNumberAndFormatHalfUpWithGrouping() {
        // Commas are skipped, leading spaces ignored and trailing text dropped; a leading dot and
        // an exponent are accepted, and text with no number parses as 0.
        assertEquals(10000, CrossBorder.parseAmount("10,000"), 0);
        assertEquals(12.5, CrossBorder.parseAmount("  12.5abc"), 0);
        assertEquals(0.5, CrossBorder.parseAmount(".5"), 0);
        assertEquals(-1000, CrossBorder.parseAmount("-1e3 VND"), 0);
        assertEquals(0, CrossBorder.parseAmount("abc"), 0);
        assertEquals(0, CrossBorder.parseAmount(""), 0);
        // format rounds half up to the given places, groups thousands and drops trailing zeros:
        // 1,234.5 at 0 places is 1,235, and 1,380.001 at 2 places is 1,380.00, shown as 1,380.
        assertEquals("1,235", CrossBorder.format(1234.5, 0));
        assertEquals("1,234.5", CrossBorder.format(1234.5, 2));
        assertEquals("0.0003", CrossBorder.format(1 / 3451.2, 4));
        assertEquals("1,380", CrossBorder.format(1380.001, 2));
    }

    @Test
    public void quoteFollowsTheShippedRatesBothWays() throws Exception {
        // Built with a null argument and given the content parsed from the rates asset, so the
        // quote logic runs without an activity.
        CrossBorder quote = new CrossBorder(null);
        quote.content = new JSONObject(ApiClient.read(
                RuntimeEnvironment.getApplication().getAssets().open("cross-border/content.json"), 1 << 20));
        assertEquals("1 CNY = 3,451.20 VND", quote.rateText());
        assertEquals("34,512,000", quote.received());
        // Before quoteChanged is set the rate shows two fixed decimals; after it, trailing zeros
        // are trimmed.
        quote.quoteChanged = true;
        assertEquals("1 CNY = 3,451.2 VND", quote.rateText());
        // 10,000 CNY at about 0.135874 USD gives 1,358.74, while the rate itself shows four
        // places.
        quote.to = "USD";
        assertEquals("1 CNY = 0.1359 USD", quote.rateText());
        assertEquals("1,358.74", quote.received());
        quote.from = "VND";
        quote.to = "SGD";
        // 1,000,000 VND gives 52.91 SGD, and the rate per VND rounds to 0.0001.
        quote.amount = "1000000";
        assertEquals("1 VND = 0.0001 SGD", quote.rateText());
        assertEquals("52.91", quote.received());
        quote.from = "SGD";
        quote.to = "VND";
        // Only the leading number, 2.5, counts, and 2.5 SGD gives 47,250 VND, which is 18,900 per
        // SGD.
        quote.amount = "2.5 SGD";
        assertEquals("47,250", quote.received());
    }

    @Test
    public void chosenCurrencyRequotesAndTheNewestConfirmationHolds() {
        try (Driver driver = onMap()) {
            driver.enter("payment");
            driver.tap("cross-to");
            // Item 1 of the currency list is USD, so the quote matches the direct CNY to USD case
            // above.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            driver.settle();
            assertEquals("USD ⌄", driver.text("cross-to"));
            assertEquals("1,358.74", driver.text("cross-receive"));
            assertEquals("1 CNY = 0.1359 USD", driver.text("cross-rate"));
            driver.tap("cross-send");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // A second send 1,000 ms after the first restarts the label's timer: 2,000 ms after
            // the first tap it still reads ready, and it reverts only 500 ms later, 1,500 ms after
            // the newest tap.
            driver.tap("cross-send");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("安全通道已就绪 ✓", driver.text("cross-send"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("继续安全汇款", driver.text("cross-send"));
        }
    }
}
