/*
 * Checks MainActivity end to end through AppDriver: the first load, the failure popup with its
 * retry and exit buttons, and leaving with back pressed twice. Each test builds its own app, and
 * @After stops its server. The retry tests first fail against an unused port, then start a
 * DataServer on that same port before pressing retry, so the repeated request succeeds.
 */
package com.belnomex.live4dtv.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.belnomex.live4dtv.AppDriver;
import com.belnomex.live4dtv.R;

import dataserver.DataServer;

import java.net.URL;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The 23 values the newest draw puts into SLOTS, in the same order and joined by single
     * spaces.
     */
    static final String NEWEST = "4077 1463 0118 1703 8972 8329 6355 4052 5528 2912 1713 1204 4919 6101 4745 1420 4587 9377 8289 4783 5107 7759 9926";
    /**
     * Three T, ten S and ten C slot ids, which numbers reads in this order.
     */
    static final String[] SLOTS = {"T1", "T2", "T3", "S0", "S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8", "S9",
            "C0", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9"};

    AppDriver app;

    @After
    public void stop() {
        app.stop();
    }

    static String numbers(AppDriver app) {
        StringBuilder shown = new StringBuilder();
        for (String slot : SLOTS) {
            // Joins with single spaces and none before the first value, to match the format of
            // NEWEST.
            shown.append(shown.length() > 0 ? " " : "").append(app.text(slot));
        }
        return shown.toString();
    }

    @Test
    public void startLoadsTheMenuAndTheNewestDraw() throws Exception {
        app = AppDriver.start();
        assertFalse(app.view("loading").isShown());
        assertEquals("Results", app.text("menuBox1"));
        assertEquals("Dream", app.text("menuBox4"));
        assertEquals(0, app.activity.getCurrentMenu());
        assertEquals("Wed, 16 Dec 2026", app.text("resultDateString"));
        assertEquals(NEWEST, numbers(app));
        assertEquals("20261219", app.activity.getLiveDate());
        assertEquals(26, app.activity.getLocalMoneyDateList().length());
    }

    @Test
    public void aFailedStartShowsThePopupAndRetryGoesOn() throws Exception {
        // Nothing listens on this port, so the first request fails and the popup shows.
        int port = AppDriver.freePort();
        app = AppDriver.launch("http://127.0.0.1:" + port + "/sg4djson.jsp");
        AlertDialog popup = app.popup();
        assertNotNull(popup);
        assertEquals("Cannot reach the server", shadowOf(popup).getTitle().toString());
        assertEquals("Exit", popup.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The overlay stays up behind the popup, so settle returned because of the popup, not
        // because loading had finished.
        assertTrue(app.activity.findViewById(R.id.loading).isShown());

        // Uses the same port as the failed URL, so the retry reaches a live server.
        app.server = new DataServer(port);
        // In this popup the negative button retries and the positive button is Exit.
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertNull(app.popup());
        assertEquals(NEWEST, numbers(app));
    }

    @Test
    public void retryRepeatsAFailedPageRequest() throws Exception {
        app = AppDriver.start();
        int port = new URL(app.server.url()).getPort();
        // Stopping the server after the first load makes the next page request fail.
        app.server.stop();
        // Moves to the second date row and opens it, which needs a request.
        app.step("listZone:DPAD_DOWN");
        app.step("listZone:ENTER");
        assertNotNull(app.popup());

        app.server = new DataServer(port);
        app.popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertEquals("Sun, 13 Dec 2026", app.text("resultDateString"));
        assertFalse(app.view("resultLoading").isShown());
    }

    @Test
    public void exitQuits() throws Exception {
        app = AppDriver.launch("http://127.0.0.1:" + AppDriver.freePort() + "/sg4djson.jsp");
        SecurityManager old = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test JVM survives and the status can
        // be checked; every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the looper in case the exit is posted, before concluding that it never came.
            shadowOf(Looper.getMainLooper()).idle();
            fail("Exit did not quit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in every case, so later tests run without this manager.
            System.setSecurityManager(old);
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        app = AppDriver.start();
        app.step("back");
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());

        // After 2000 ms the first press no longer counts, so the next back starts a new pair and
        // only the third press leaves.
        app.step("wait:2000");
        app.step("back");
        assertFalse(app.activity.isFinishing());
        app.step("back");
        assertTrue(app.activity.isFinishing());
    }
}
