/*
 * Checks the Money Box page, which menuBox2 opens before each test. It covers the newest box and
 * its description, past boxes with their winners laid out by count, and the cell highlight that
 * steps through each winner's digits on a timer. choose moves the list selection with DPAD keys to
 * a row and presses ENTER. box reads the 16 cells no0 to no15, and lit lists the cells whose
 * background is the highlight drawable. Waits move Robolectric's clock, so highlight timings are
 * checked exactly.
 */
package com.belnomex.live4dtv.PageMoneyBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.belnomex.live4dtv.AppDriver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyBoxPageTest {

    AppDriver app;

    @Before
    public void start() throws Exception {
        app = AppDriver.start();
        app.step("menuBox2:ENTER");
    }

    @After
    public void stop() {
        app.stop();
    }

    void choose(int row) {
        ListView list = app.view("listZone");
        // Presses one key per row until the selected position equals row, coming from either side.
        while (list.getSelectedItemPosition() < row) {
            app.step("listZone:DPAD_DOWN");
        }
        while (list.getSelectedItemPosition() > row) {
            app.step("listZone:DPAD_UP");
        }
        app.step("listZone:ENTER");
    }

    String box() {
        StringBuilder digits = new StringBuilder();
        // Reads the 16 cells in id order into one string.
        for (int i = 0; i < 16; i++) {
            digits.append(app.text("no" + i));
        }
        return digits.toString();
    }

    List<Integer> lit() {
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            if (AppDriver.lit(app.view("no" + i))) {
                cells.add(i);
            }
        }
        return cells;
    }

    boolean shown(String name) {
        return app.view(name).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theNewestBoxIsDescribedAndAPastBoxShowsItsWinners() {
        assertEquals("Sat, 19 Dec 2026", app.text("moneyDateString"));
        assertEquals("8474287592599078", box());
        assertTrue(app.text("mbText").startsWith("The numbers of the next draw are not out yet."));
        // 1300 ms after the box shows, one cell is lit; with four columns, cell i sits in column i
        // % 4, so the lit cell is in column 0.
        app.step("wait:1300");
        assertEquals(1, lit().size());
        assertTrue(lit().get(0) % 4 == 0);

        choose(1);
        assertEquals("Wed, 16 Dec 2026", app.text("moneyDateString"));
        assertEquals("1213564447093060", box());
        assertTrue(!shown("mbText") && shown("mbType1") && !shown("mbType2"));
        assertEquals("1703 : Starter Prize", app.text("mbWinH0"));
        assertEquals("1204 : Starter Prize", app.text("mbWinH2"));
        assertEquals("", app.text("mbWinH3"));
        // the first winner, 1703: its 1 in column 0, then its 7 in column 1
        assertEquals(List.of(), lit());
        app.step("wait:1300");
        // At 1300 ms cell 0 (row 0, column 0) lights; 1200 ms later cell 9 (row 2, column 1) joins
        // it.
        assertEquals(List.of(0), lit());
        app.step("wait:1200");
        assertEquals(List.of(0, 9), lit());
        app.step("wait:3600");
        // 3600 ms further on, 6100 ms after choosing the row, the highlight for 1703 has ended and
        // no cell is lit.
        assertEquals(List.of(), lit());
    }

    @Test
    public void theWinnersTakeTheLayoutOfTheirCount() {
        choose(2);
        // Row 2 has no winners, so only mbText shows.
        assertTrue(shown("mbText") && !shown("mbType1") && !shown("mbType2"));
        assertEquals("No winner for this money box.", app.text("mbText"));

        choose(7);
        // Row 7's winners fit the mbType1 layout.
        assertTrue(shown("mbType1") && !shown("mbType2"));
        assertEquals("3354 : Consolation Prize", app.text("mbWinH3"));

        choose(3);
        // Row 3 uses mbType2 without the extra row; C5 is the first empty slot.
        assertTrue(!shown("mbType1") && shown("mbType2") && !shown("mbRowExtra"));
        assertEquals("6632 : Consolation", app.text("mbWinC4"));
        assertEquals("", app.text("mbWinC5"));

        choose(4);
        // Row 4 needs mbRowExtra, which fills slots up to C6.
        assertTrue(shown("mbType2") && shown("mbRowExtra"));
        assertEquals("2813 : Consolation", app.text("mbWinC6"));
        assertEquals("", app.text("mbWinC7"));

        choose(5);
        // In mbType2 the 2nd prize takes the first C slot, ahead of the consolation winners.
        assertEquals("2798 : 2nd Prize", app.text("mbWinC0"));
        assertEquals("7595 : Consolation", app.text("mbWinC7"));
    }

    @Test
    public void leavingThePageStopsTheHighlightAndKeepsTheRow() {
        choose(1);
        // The page is left while the highlight runs, and the wait outlasts a full winner's cycle;
        // on return the row and winners are restored and the highlight starts over, lighting cell
        // 0 after 1300 ms.
        app.step("menuBox1:ENTER");
        app.step("wait:6000");
        app.step("menuBox2:ENTER");
        assertEquals(1, ((ListView) app.view("listZone")).getCheckedItemPosition());
        assertEquals("1703 : Starter Prize", app.text("mbWinH0"));
        app.step("wait:1300");
        assertEquals(List.of(0), lit());

        // the home button: the page pauses and resumes with the same view
        app.step("home");
        // The checked row survives pause and resume.
        assertEquals(1, ((ListView) app.view("listZone")).getCheckedItemPosition());
        choose(2);
        assertEquals("No winner for this money box.", app.text("mbText"));
    }

    @Test
    public void winnersWithoutTheirNumberAreSkippedByTheHighlight() throws Exception {
        choose(1);
        MoneyBoxFragment money = (MoneyBoxFragment) app.activity.getFragmentManager().findFragmentByTag("MoneyBox");
        // Parsed from the selected box's text into a separate object, so removing "i" leaves the
        // activity's data unchanged.
        JSONObject box = new JSONObject(app.activity.getSelectedMoney().toString());
        box.getJSONArray("n").getJSONObject(1).remove("i");
        money.printMoney(box);
        // 1703 and 1204 take 6 s each, then the loop starts again at 1703
        app.step("wait:13800");
        // Two winners at 6000 ms each make 12000 ms; the second pass is 1800 ms in, past cell 0 at
        // 1300 ms but before cell 9 at 2500 ms.
        assertEquals(List.of(0), lit());

        for (int i = 0; i < 3; i++) {
            // With "i" removed from the first three winners none is highlighted; 2500 ms is when
            // two cells would otherwise be lit.
            box.getJSONArray("n").getJSONObject(i).remove("i");
        }
        money.printMoney(box);
        app.step("wait:2500");
        assertEquals(List.of(), lit());
    }
}
