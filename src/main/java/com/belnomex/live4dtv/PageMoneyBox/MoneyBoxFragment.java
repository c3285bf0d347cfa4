/*
 * Renders the result record for the date row chosen in the date list: the characters of its "p"
 * field fill the cells no0 to no15, and its "n" entries are listed with prize names and animated
 * over those cells. On attach it takes the cached record and date list from MainActivity and the
 * last row from SharedPreferences. onActivityCreated then either draws the cache or asks
 * MainActivity to load that row. printMoney re-checks the row before drawing. All animations share
 * moneyHighlightTimer, which printMoney cancels before starting a new one, so a new animation
 * replaces the old one rather than running beside it.
 */
package com.belnomex.live4dtv.PageMoneyBox;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyBoxFragment extends Fragment {
    /**
     * Kept from onAttach; every view lookup in this class goes through the activity, not through
     * v.
     */
    protected Activity mActivity;
    View v;

    /**
     * One day's record: "d" is its date, "latest_date" the newest date, "p" the cell characters
     * and "n" the list of winners, each with a number "i" and a prize code "z".
     */
    JSONObject onlineMoneyObject = null;
    /**
     * Entries carry a "date" string; an entry's index is the row number used by moneySelectedRow.
     */
    JSONArray localMoneyDateList = null;
    /**
     * Repeating timer of whichever animation runs now; null until printMoney first shows a record.
     */
    CountDownTimer moneyHighlightTimer;
    /**
     * Starts at 0 and is replaced by the row saved under "moneySelectedRow" when one exists.
     */
    int moneySelectedRow = 0;
    /**
     * Group k holds the cells k, k+4, k+8 and k+12; character k of a winner number is compared
     * only against these four cells, e.g. the third character (k = 2) against no2, no6, no10 and
     * no14.
     */
    int[][] boxpos = {
                    {0,4,8,12},
                    {1,5,9,13},
                    {2,6,10,14},
                    {3,7,11,15}
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // Get Cached Money Data From MainActivity
        onlineMoneyObject = ((MainActivity) getActivity()).getSelectedMoney();
        localMoneyDateList = ((MainActivity) getActivity()).getLocalMoneyDateList();
        //Get Last Time Position In This Page
        SharedPreferences pref = mActivity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);
        // -1 marks a key that was never saved, so in that case the row stays 0.
        if (pref.getInt("moneySelectedRow", -1) !=-1) {
            moneySelectedRow = pref.getInt("moneySelectedRow", -1);
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check Money And SelectRow Data
        if (!checkSelectedRowAndMoneyDisplay(moneySelectedRow, onlineMoneyObject, localMoneyDateList)) {
            // Get Money Data By Selected Date
            ((MainActivity) getActivity()).callMoneyBoxDate(moneySelectedRow);
        }
        else {
            // Display Money Data ( By Cached )
            printMoney(onlineMoneyObject);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.show_moneybox, container, false);

        FrameLayout dateHeader = v.findViewById(R.id.moneyboxDateHeader);

        // The factory is asked for a shader whenever the drawable is sized; the gradient runs top
        // to bottom over the header view's current height, stepping from grey to near black
        // between 0.49 and 0.53 of that height.
        ShapeDrawable.ShaderFactory dateHeaderBGSF = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient linearGradient = new LinearGradient(
                        0,
                        0,
                        0,
                        dateHeader.getHeight(),
                        new int[]{
                                Color.parseColor("#323232"),
                                Color.parseColor("#474848"),
                                Color.parseColor("#313131"),
                                Color.parseColor("#0c0d0d"),
                                Color.parseColor("#0b0b0c"),
                                Color.parseColor("#000000")
                        },
                        new float[]{0, 0.02f, 0.49f, 0.53f, 0.98f, 1},
                        Shader.TileMode.REPEAT
                );
                return linearGradient;
            }
        };

        PaintDrawable dateHeaderPD = new PaintDrawable();
        dateHeaderPD.setShape(new RectShape());
        dateHeaderPD.setShaderFactory(dateHeaderBGSF);
        dateHeader.setBackground(dateHeaderPD);

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Null when no record has been drawn yet.
        if (moneyHighlightTimer != null) {
            moneyHighlightTimer.cancel();
        }
    }

    // Check Selected Date And Money Data
    public boolean checkSelectedRowAndMoneyDisplay(int selectedRow, JSONObject onlineMoneyObject, JSONArray localMoneyDateList) {
        try {
            JSONObject moneyDateObj = localMoneyDateList.getJSONObject(selectedRow);
            if (Objects.equals(moneyDateObj.getString("date") ,onlineMoneyObject.getString("d"))){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    public void printMoney (JSONObject moneyObj) {
        // The row comes from the date list fragment found by tag, not from this fragment's own
        // field, so a record whose date no longer matches the row chosen there is not drawn.
        MoneyBoxDateFragment mbDate = (MoneyBoxDateFragment) getFragmentManager().findFragmentByTag("MoneyBoxDate");
        int selectedRow = mbDate.moneySelectedRow;
        if (checkSelectedRowAndMoneyDisplay(selectedRow, moneyObj,localMoneyDateList)) {
            Log.i("tag", "Money printed !!!");
            // Stops the previous animation before this record starts its own.
            if (moneyHighlightTimer != null) {
                moneyHighlightTimer.cancel();
            }
            String winPicName[] = {
                    mActivity.getString(R.string.firstPrize),
                    mActivity.getString(R.string.secondPrize),
                    mActivity.getString(R.string.thirdPrize),
                    mActivity.getString(R.string.staterPrize),
                    mActivity.getString(R.string.consoPrize)
            };
            // Same names as winPicName except the last one, a short form for the narrower
            // eight-slot panel.
            String winPicNameShort[] = {
                    mActivity.getString(R.string.firstPrize),
                    mActivity.getString(R.string.secondPrize),
                    mActivity.getString(R.string.thirdPrize),
                    mActivity.getString(R.string.staterPrize),
                    mActivity.getString(R.string.consoPrize_short)
            };
            // Prize codes as found in "z"; a code's index picks the name, e.g. "S" at index 3
            // picks staterPrize.
            String winPicLabel[] = {"1", "2", "3", "S", "C"};
            try {
                String apiNewDate = moneyObj.getString("latest_date");
                String moneyDate = moneyObj.getString("d");

                TextView moneyDateString = mActivity.findViewById(R.id.moneyDateString);
                moneyDateString.setText(
                        ((MainActivity) getActivity()).convertDateString(moneyDate, 1)
                );

                String moneyString = moneyObj.getString("p");
                // Spaces are dropped so that character i lands in cell no{i}: "12 34" puts 1, 2, 3
                // and 4 into no0 to no3.
                moneyString = moneyString.replace(" ", "");
                char[] moneyNoArray = moneyString.toCharArray();
                for (int i=0; i<moneyNoArray.length;i++) {
                    String resourceName = "no"+i;
                    // Cell ids are resolved by name at run time, so the layout must define no0,
                    // no1 and so on.
                    int id = getResources().getIdentifier(resourceName, "id", mActivity.getPackageName());
                    TextView tmp = mActivity.findViewById(id);
                    String tmpStr = String.valueOf(moneyNoArray[i]);
                    tmp.setText(tmpStr);
                }

                TextView mbMessage = mActivity.findViewById(R.id.mbText);
                LinearLayout mbType1 = mActivity.findViewById(R.id.mbType1);
                TableLayout mbType2 = mActivity.findViewById(R.id.mbType2);
                TableRow mbRowExtra = mActivity.findViewById(R.id.mbRowExtra);

                // All panels are hidden and all cells cleared first, so that only the branch taken
                // below shows anything.
                mbMessage.setVisibility(View.GONE);
                mbType1.setVisibility(View.GONE);
                mbType2.setVisibility(View.GONE);
                mbRowExtra.setVisibility(View.GONE);
                clearHighlight();
                // When the record is for the newest date, a description message and the random
                // animation are shown instead of winners.
                if (Objects.equals(apiNewDate, moneyDate)) {
                    Log.i("tag", "Show > description");
                    mbMessage.setVisibility(View.VISIBLE);
                    mbMessage.setText(R.string.mbmessageDesc);
                    randomHighlight(mActivity);

                }
                else {
                    JSONArray winArray = moneyObj.getJSONArray("n");
                    if (winArray.length() != 0) {
                        Log.i("tag", "Show > Win Number");
                        highlight(mActivity, moneyNoArray, winArray);
                        // Up to four winners use the four-slot panel mbWinH0 to mbWinH3 with full
                        // prize names; e.g. three winners fill slots 0 to 2 and blank slot 3.
                        if (winArray.length() <= 4) {
                                mbType1.setVisibility(View.VISIBLE);
                                for (int i=0; i<4; i++) {
                                    try {
                                        String resourceName2 = "mbWinH"+i;
                                        int id2 = getResources().getIdentifier(resourceName2, "id", mActivity.getPackageName());
                                        TextView tmp = mActivity.findViewById(id2);
                                        if (i<winArray.length()) {
                                            JSONObject tmpObj = winArray.getJSONObject(i);
                                            String tmpStr = tmpObj.getString("i");
                                            String winStr = tmpObj.getString("z");
                                            tmp.setText(
                                                    tmpStr + " : " + winPicName[Arrays.asList(winPicLabel).indexOf(winStr)]
                                            );
                                        }
                                        else {
                                            tmp.setText("");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A broken entry stops the loop, so the slots after it
                                        // keep their earlier text.
                                        break;
                                    }

                                }
                        }
                        else {
                            // More than four winners use the eight-slot panel. The extra row
                            // appears from seven winners on, and at most eight are listed: five
                            // winners fill slots 0 to 4 with the extra row hidden, while ten
                            // winners show the extra row with only the first eight.
                            int winNumber = 0;
                            mbType2.setVisibility(View.VISIBLE);
                            if (winArray.length()  < 7) {
                                winNumber = winArray.length();
                            }
                            else {
                                mbRowExtra.setVisibility(View.VISIBLE);
                                if (winArray.length()  < 9) {
                                    winNumber = winArray.length();
                                }
                                else {
                                    winNumber = 8;
                                }
                            }
                            for (int i=0; i<8; i++) {
                                try {
                                    String resourceName2 = "mbWinC" + i;
                                    int id2 = getResources().getIdentifier(resourceName2, "id", mActivity.getPackageName());
                                    TextView tmp = mActivity.findViewById(id2);
                                    if (i < winNumber) {
                                        JSONObject tmpObj = winArray.getJSONObject(i);
                                        String tmpStr = tmpObj.getString("i");
                                        String winStr = tmpObj.getString("z");
                                        tmp.setText(
                                                tmpStr + " : " + winPicNameShort[Arrays.asList(winPicLabel).indexOf(winStr)]
                                        );
                                    } else {
                                        tmp.setText("");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    break;
                                }

                            }
                        }

                    }
                    else {
                        // An empty winner list shows the no-result message and starts no
                        // animation.
                        Log.i("tag", "Show > Win Null");
                        mbMessage.setVisibility(View.VISIBLE);
                        mbMessage.setText(R.string.mbmessageNull);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The timer runs 1200 ms with an unused tick; onFinish calls start() again, so it fires every
     * 1.2 s until cancelled. One-element arrays let the anonymous class change its counter.
     */
    public void randomHighlight(final Activity mActivity) {
        final int[] highlightCountRow = {0};
        moneyHighlightTimer = new CountDownTimer(1200, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Steps 0 to 3 each light one random cell of group 0 to 3; the fifth step clears
                // all cells and resets, so one cycle takes five steps, about 6 s.
                if (highlightCountRow[0] < 4) {
                    int rangeMin = 0;
                    int rangeMax = 4;
                    Random r = new Random();
                    // nextInt(4) gives 0 to 3, one of the four cells in the group.
                    int matchedCount = r.nextInt(rangeMax - rangeMin) + rangeMin;
                    String resourceName = "no" + boxpos[highlightCountRow[0]][matchedCount];
                    int id = getResources().getIdentifier(resourceName, "id", mActivity.getPackageName());
                    mActivity.findViewById(id).setBackgroundResource(R.drawable.money_nobox_highlight);
                    highlightCountRow[0]++;
                }
                else {
                    highlightCountRow[0] = 0;
                    clearHighlight();
                }
                start();
            }
        }.start();
    }
    /**
     * Collects every winner's "i" string, skipping entries that cannot be read, then steps through
     * them on the same repeating 1.2 s timer as randomHighlight.
     */
    public void highlight(final Activity mActivity, char[] moneyNoArray, JSONArray winArray) {
        final int[] highlightCountRow = {0};
        final int[] highlightCountNumber = {0};
        final ArrayList<String> winNumberList = new ArrayList<>();

        for (int i = 0; i < winArray.length(); i++) {
            try {
                JSONObject tmpObj = winArray.getJSONObject(i);
                winNumberList.add(tmpObj.getString("i"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        moneyHighlightTimer = new CountDownTimer(1200, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // With no readable winner number there is nothing to light; each step clears.
                if (highlightCountRow[0] < 4 && !winNumberList.isEmpty()) {
                    // At step k, cells of group k are lit when they show the same character as
                    // position k of the current winner; e.g. for winner "5081" at k = 1, whichever
                    // of no1, no5, no9 and no13 show 0 are lit.
                    for (int j = 0; j< 4; j++) {
                        String resourceName = "no"+boxpos[highlightCountRow[0]][j];
                        int id = getResources().getIdentifier(resourceName, "id", mActivity.getPackageName());
                        if (winNumberList.get(highlightCountNumber[0]).substring(highlightCountRow[0], highlightCountRow[0]+1).equals(
                                        String.valueOf(moneyNoArray[boxpos[highlightCountRow[0]][j]]))
                        ) {
                            mActivity.findViewById(id).setBackgroundResource(R.drawable.money_nobox_highlight);
                        }
                    }
                    highlightCountRow[0]++;
                }
                else {
                    // The fifth step moves on to the next winner and clears the cells, so each
                    // winner is shown for four steps plus one blank step.
                    highlightCountNumber[0]++;
                    // Wraps back to the first winner after the last readable one, so the display
                    // loops until the timer is cancelled.
                    if (highlightCountNumber[0] == winNumberList.size()) {
                        highlightCountNumber[0] = 0;
                    }
                    highlightCountRow[0] = 0;
                    clearHighlight();
                }
                start();
            }
        }.start();
    }

    /**
     * Gives all 16 cells the plain background; called before drawing a record and at the end of
     * each animation cycle.
     */
    public void clearHighlight () {
        for (int i=0; i<16; i++) {
            String resourceName = "no"+i;
            int id = getResources().getIdentifier(resourceName, "id", mActivity.getPackageName());
            mActivity.findViewById(id).setBackgroundResource(R.drawable.money_nobox);
        }
    }
}
