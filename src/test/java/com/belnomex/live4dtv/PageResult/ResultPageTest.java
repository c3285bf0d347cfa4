/*
 * Drives the results page under Robolectric through AppDriver, sending steps named as view:KEY and
 * then checking shown texts, list state and the ResultDate fragment's fields. Each test gets a
 * freshly started app from start() and stops it in stop(), so no state carries from one test to
 * the next. The dates and numbers asserted are those the started app is served.
 */
package com.belnomex.live4dtv.PageResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.belnomex.live4dtv.AppDriver;
import com.belnomex.live4dtv.Main.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultPageTest {

    AppDriver app;

    @Before
    public void start() throws Exception {
        app = AppDriver.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    ResultDateFragment dates() {
        // The fragment is looked up by tag on every call, so a check made after a page switch or a
        // relaunch reads whatever the fragment manager holds at that moment.
        return (ResultDateFragment) app.activity.getFragmentManager().findFragmentByTag("ResultDate");
    }

    void down(int times) {
        for (int i = 0; i < times; i++) {
            app.step("listZone:DPAD_DOWN");
        }
    }

    int visibility(String name) {
        return app.view(name).getVisibility();
    }

    @Test
    public void enterOnADateShowsItsDrawAndAClickChangesNothing() {
        // Two rows down and ENTER open the draw of row 2; one more row and DPAD_CENTER open row 3.
        down(2);
        app.step("listZone:ENTER");
        assertEquals("Sat, 12 Dec 2026", app.text("resultDateString"));
        assertEquals("8651", app.text("T1"));
        assertEquals("2740", app.text("C9"));

        app.step("listZone:DPAD_DOWN");
        app.step("listZone:DPAD_CENTER");
        assertEquals("Wed, 09 Dec 2026", app.text("resultDateString"));

        ListView list = app.view("listZone");
        // A click on position 1 is expected to leave both the checked row and the fragment's
        // selected row at 3.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(3, list.getCheckedItemPosition());
        assertEquals(3, dates().resultSelectedRow);
    }

    @Test
    public void rowsLoadInWindowsOfTenAndPauseSavesTheLoadedEnd() {
        // At start only rows 0 to 9 are filled. Six rows down fill rows 10 to 19, leave row 20
        // empty and set the next load for row 16.
        assertNull(dates().date_data[10]);
        down(6);
        assertNotNull(dates().date_data[19]);
        assertNull(dates().date_data[20]);
        assertEquals(16, dates().rowReachNextInsert);

        // Leaving for the second page saves the loaded end, 20, as rowEnd in fragmentCache; coming
        // back must hold exactly rows 0 to 19 again.
        app.step("menuBox2:ENTER");
        assertEquals(20, app.activity.getSharedPreferences("fragmentCache", 0).getInt("rowEnd", -1));
        app.step("menuBox1:ENTER");
        assertNotNull(dates().date_data[19]);
        assertNull(dates().date_data[20]);

        // Sixteen more rows down are expected to fill rows up to 24 and set rowBegin to 25, so the
        // next saved end is 25, not a full 30.
        down(16);
        assertNotNull(dates().date_data[24]);
        assertEquals(25, dates().rowBegin);
        app.step("menuBox2:ENTER");
        assertEquals(25, app.activity.getSharedPreferences("fragmentCache", 0).getInt("rowEnd", -1));
    }

    @Test
    public void pageKeysMoveOneRowOnBothDateListsPastTheFirstWindow() {
        // Page keys move one row here, so thirty presses stop at the end of the list, and two
        // presses up then land on row 22.
        for (int i = 0; i < 30; i++) {
            app.step("listZone:PAGE_DOWN");
        }
        app.step("listZone:PAGE_UP");
        app.step("listZone:PAGE_UP");
        app.step("listZone:ENTER");
        assertEquals(22, dates().resultSelectedRow);
        assertEquals("Sun, 25 Oct 2026", app.text("resultDateString"));
        assertEquals("0649", app.text("T1"));

        app.step("menuBox2:ENTER");
        // On the money list, twelve presses from row 0 check row 12.
        for (int i = 0; i < 12; i++) {
            app.step("listZone:PAGE_DOWN");
        }
        app.step("listZone:ENTER");
        assertEquals(12, ((ListView) app.view("listZone")).getCheckedItemPosition());
        assertEquals("Sat, 21 Nov 2026", app.text("moneyDateString"));
    }

    @Test
    public void listsOfNineDatesKeepTheirRowsWhenShownAgain() throws Exception {
        // Cuts both date lists to nine entries, fewer than one window of ten.
        for (JSONArray list : new JSONArray[]{app.activity.getLocalResultDateList(), app.activity.getLocalMoneyDateList()}) {
            while (list.length() > 9) {
                list.remove(9);
            }
        }
        // Two round trips, so each page is also checked when it is shown a second time.
        for (int i = 0; i < 2; i++) {
            app.step("menuBox2:ENTER");
            assertEquals("16 Dec 2026 (Wed)", ((Date) ((ListView) app.view("listZone")).getItemAtPosition(1)).dateString);
            app.step("menuBox1:ENTER");
            assertEquals("13 Dec 2026 (Sun)", dates().date_data[1].dateString);
        }
    }

    @Test
    public void scrollArrowsFollowTheSelection() {
        // At the top, the up arrow is hidden and the down arrow shown. Eight rows down shows the
        // up arrow. Seven rows back up keep it, because row 1 is not the top, and the eighth hides
        // it.
        assertEquals(View.INVISIBLE, visibility("dateScrollUp"));
        assertEquals(View.VISIBLE, visibility("dateScrollDown"));
        down(8);
        assertEquals(View.VISIBLE, visibility("dateScrollUp"));
        for (int i = 0; i < 7; i++) {
            app.step("listZone:DPAD_UP");
        }
        assertEquals(View.VISIBLE, visibility("dateScrollUp"));
        app.step("listZone:DPAD_UP");
        assertEquals(View.INVISIBLE, visibility("dateScrollUp"));

        // Twenty-four rows down reach the end and hide the down arrow. One row up does not bring
        // it back, but seven more do.
        down(24);
        assertEquals(View.INVISIBLE, visibility("dateScrollDown"));
        app.step("listZone:DPAD_UP");
        assertEquals(View.INVISIBLE, visibility("dateScrollDown"));
        down(0);
        for (int i = 0; i < 7; i++) {
            app.step("listZone:DPAD_UP");
        }
        assertEquals(View.VISIBLE, visibility("dateScrollDown"));
    }

    @Test
    public void aLateAnswerForAnotherDateIsDropped() throws Exception {
        ResultFragment result = (ResultFragment) app.activity.getFragmentManager().findFragmentByTag("Result");
        // The answer is for 13 Dec while 16 Dec is shown, so the shown date and T1 must stay
        // unchanged.
        result.printResult(new JSONObject().put("date", "20261213").put("n", new JSONArray().put(new JSONObject().put("i", "0000"))));
        assertEquals("Wed, 16 Dec 2026", app.text("resultDateString"));
        assertEquals("4077", app.text("T1"));
    }

    @Test
    public void aPageLeftAndShownAgainKeepsItsRowUntilAFreshStart() throws Exception {
        // Opening row 9 scrolls the list past row 0. The first visible row and the checked row
        // must both survive a tour of the other three pages.
        down(9);
        app.step("listZone:ENTER");
        ListView list = app.view("listZone");
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);

        for (String page : new String[]{"menuBox2", "menuBox3", "menuBox4"}) {
            app.step(page + ":ENTER");
            // The digit at index 7 of the name, minus one, gives the expected menu: menuBox3 gives
            // 2.
            assertEquals(page.charAt(7) - '1', app.activity.getCurrentMenu());
        }
        app.step("dreamInput:DPAD_LEFT");
        app.step("menuBox1:ENTER");
        list = app.view("listZone");
        assertEquals(9, list.getCheckedItemPosition());
        assertEquals(first, list.getSelectedItemPosition());
        assertEquals("Wed, 25 Nov 2026", app.text("resultDateString"));

        app.step("menuBox2:ENTER");
        // Ending the lifecycle and launching again against the same server is a fresh start, which
        // returns to row 0 and the newest date.
        app.controller.pause().stop().destroy();
        app = AppDriver.launch(app.server.url());
        assertEquals(0, ((ListView) app.view("listZone")).getCheckedItemPosition());
        assertEquals("Wed, 16 Dec 2026", app.text("resultDateString"));
    }
}
