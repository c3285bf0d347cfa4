/*
 * Exercises the Analysis page, which menuBox3 opens before each test. It covers searching a
 * number, the ibox toggle that narrows the rows, key scrolling of the list and its arrows, and
 * keeping the input when the page is left and shown again. search types into analysisInput and
 * presses ENTER on analysisCheck. row renders a list child as "indicator | text" or as the text
 * alone, following AnalysisAdapter's two layouts.
 */
package com.belnomex.live4dtv.PageAnalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.live4dtv.AppDriver;
import com.belnomex.live4dtv.Main.AsyncTaskParseJson;
import com.belnomex.live4dtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalysisPageTest {

    AppDriver app;

    @Before
    public void start() throws Exception {
        app = AppDriver.start();
        app.step("menuBox3:ENTER");
    }

    @After
    public void stop() {
        app.stop();
    }

    void search(String number) {
        app.step("analysisInput=" + number);
        app.step("analysisCheck:ENTER");
    }

    ListView list() {
        return app.view("analysisListZone");
    }

    /**
     * Takes a child index, which matches the adapter position only while the list is scrolled to
     * the top.
     */
    String row(int child) {
        View row = list().getChildAt(child);
        TextView indicator = row.findViewById(R.id.txtIndicator);
        return (indicator == null ? "" : indicator.getText() + " | ") + ((TextView) row.findViewById(R.id.txtAnalysis)).getText();
    }

    AnalysisInsertFragment insert() {
        // The tag the insert fragment is registered under; its getIbox value is what the toggle
        // changes.
        return (AnalysisInsertFragment) app.activity.getFragmentManager().findFragmentByTag("AnalysisInsert");
    }

    @Test
    public void aNumberListsItsWinsGroupedAndIboxSearchesAgain() {
        search("1234");
        assertEquals(12, list().getCount());
        assertEquals("1234 | Sun, 13 Dec 2026 - 1st Prize", row(0));
        assertEquals("Wed, 02 Dec 2026 - 1st Prize", row(1));
        assertEquals("2143 | Wed, 02 Dec 2026 - Starter Prize", row(5));

        // The first ENTER sets ibox to 0 and cuts the list from 12 rows to 5; a second ENTER
        // brings back all 12.
        app.step("iboxCheck:ENTER");
        assertEquals(0, insert().getIbox());
        assertEquals(5, list().getCount());
        app.step("iboxCheck:ENTER");
        assertEquals(12, list().getCount());
    }

    @Test
    public void fiveDigitsSendNothingAndNoDigitsGiveAnEmptyList() {
        search("1234");
        // Comparing the task by identity shows whether the next search started a new request.
        AsyncTaskParseJson last = app.activity.async;
        // Five digits start no task and leave the previous 12 rows.
        search("12345");
        assertSame(last, app.activity.async);
        assertEquals(12, list().getCount());

        // An empty input clears the list but leaves it visible.
        search("");
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    int background(String name) {
        return shadowOf(app.view(name).getBackground()).getCreatedFromResId();
    }

    @Test
    public void upAndDownKeysScrollTheListAndItsArrows() {
        search("1234");
        assertEquals(View.INVISIBLE, app.view("analysisScrollUp").getVisibility());
        // Each DPAD_DOWN scrolls one row and shows the up arrow. After 4 presses the first visible
        // position is 4 and the down arrow hides, because the end of the 12 rows is reached.
        for (int i = 0; i < 4; i++) {
            app.step("analysisCheck:DPAD_DOWN");
            assertEquals(View.VISIBLE, app.view("analysisScrollUp").getVisibility());
        }
        assertEquals(4, list().getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, app.view("analysisScrollDown").getVisibility());
        app.step("analysisCheck:DPAD_DOWN");
        // Another DPAD_DOWN at the end leaves the list at position 4.
        assertEquals(4, list().getFirstVisiblePosition());

        for (int i = 0; i < 4; i++) {
            // Keys sent with iboxCheck focused scroll the same list, so the handling is not tied
            // to analysisCheck.
            app.step("iboxCheck:DPAD_UP");
            assertEquals(View.VISIBLE, app.view("analysisScrollDown").getVisibility());
        }
        assertEquals(0, list().getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, app.view("analysisScrollUp").getVisibility());

        // Dispatched straight to the activity, not through press, so down and up can be checked
        // separately: the arrow shows its pressed drawable only while PAGE_DOWN is held.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals(R.drawable.scroll_down_press, background("analysisScrollDown"));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals(R.drawable.scroll_down_default, background("analysisScrollDown"));
    }

    @Test
    public void theInputAndIboxAreKeptWhenThePageIsShownAgain() {
        search("1234");
        app.step("iboxCheck:ENTER");
        app.step("analysisInput:DPAD_LEFT");
        app.step("menuBox1:ENTER");
        // The page's views are gone after the switch, so the values checked below are restored,
        // not left over.
        assertNull(app.activity.findViewById(R.id.analysisInput));
        app.step("menuBox3:ENTER");
        assertEquals("1234", app.text("analysisInput"));
        assertEquals(0, insert().getIbox());
        assertEquals(5, list().getCount());
    }
}
