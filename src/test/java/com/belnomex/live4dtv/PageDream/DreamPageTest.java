/*
 * Checks the Dream page, which menuBox4 opens before each test. A search lists the dreams whose
 * numbers start with the typed digits, in the default locale's language. Five digits send nothing,
 * an empty input empties the list, and the input survives leaving the page.
 */
package com.belnomex.live4dtv.PageDream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.live4dtv.AppDriver;
import com.belnomex.live4dtv.Main.AsyncTaskParseJson;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DreamPageTest {

    AppDriver app;

    @Before
    public void start() throws Exception {
        app = AppDriver.start();
        app.step("menuBox4:ENTER");
    }

    @After
    public void stop() {
        app.stop();
    }

    void search(String number) {
        app.step("dreamInput=" + number);
        app.step("dreamCheck:ENTER");
    }

    ListView list() {
        return app.view("dreamListZone");
    }

    String row(int child) {
        // Each row here is a single TextView, unlike the two-part Analysis rows.
        return ((TextView) list().getChildAt(child)).getText().toString();
    }

    @Test
    public void aNumberListsTheDreamsItStartsInEnglish() {
        search("12");
        assertEquals(4, list().getCount());
        assertEquals("120  :  Fish", row(0));
        assertEquals("124  :  Horse", row(3));
    }

    @Test
    public void aChineseLocaleGivesTheChineseText() {
        Locale before = Locale.getDefault();
        // Set just before searching and restored in finally, so later tests run in the old locale.
        Locale.setDefault(Locale.CHINA);
        try {
            search("123");
            assertEquals(1, list().getCount());
            assertEquals("123  :  猫", row(0));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void fiveDigitsSendNothingAndNoDigitsGiveAnEmptyList() {
        // "1" is searched for its 6 rows, which must still be there after the five-digit search.
        search("1");
        AsyncTaskParseJson last = app.activity.async;
        search("12345");
        assertSame(last, app.activity.async);
        assertEquals(6, list().getCount());

        search("");
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, list().getVisibility());
    }

    @Test
    public void theInputIsKeptWhenThePageIsShownAgain() {
        search("45");
        app.step("dreamInput:DPAD_LEFT");
        app.step("menuBox2:ENTER");
        // Leaves for Money Box and comes back, so the list is rebuilt from the kept input.
        app.step("menuBox4:ENTER");
        assertEquals("45", app.text("dreamInput"));
        assertEquals("456  :  Rabbit", row(0));
    }
}
