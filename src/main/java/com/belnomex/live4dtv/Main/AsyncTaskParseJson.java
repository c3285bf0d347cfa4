/*
 * Fetches one JSON document on a worker thread, then uses the task-type string to store parts of
 * it on MainActivity and either start the next fetch or hand the data to a page fragment. Startup
 * runs as a chain: MainLoad, ResultDateList, InitialResult, MoneyDateList, InitialMoney, then
 * activity.initialComplete(). After MainLoad, each step builds its URL from the "url" endpoint map
 * that responses store on the activity. The fragment constructors show that page's loading
 * overlay, and the matching onPostExecute branch hides it after printing. A failed fetch sets
 * activity.retry and shows a dialog whose Retry button re-runs the same task type with the same
 * URL.
 */
package com.belnomex.live4dtv.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnomex.live4dtv.PageAnalysis.AnalysisSearchListFragment;
import com.belnomex.live4dtv.PageDream.DreamSearchListFragment;
import com.belnomex.live4dtv.PageMoneyBox.MoneyBoxFragment;
import com.belnomex.live4dtv.PageResult.ResultFragment;
import com.belnomex.live4dtv.R;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskParseJson extends AsyncTask<String, String, Boolean> {

    /**
     * Only the fragment that matches the constructor used is set and the others stay null, so each
     * page task type has to be created through the constructor that sets its fragment.
     */
    AnalysisSearchListFragment analysisFrag;
    DreamSearchListFragment dreamFrag;
    MainActivity activity;
    ResultFragment resultFrag;
    MoneyBoxFragment moneyFrag;
    /**
     * Parsed response, written in doInBackground and read in onPostExecute.
     */
    JSONObject json;

    /**
     * taskType picks the onPostExecute branch and the retry path; taskURL ends up holding the
     * exact URL that was requested, which Retry reuses.
     */
    String taskType, taskURL;

    /**
     * Used for startup steps, which have no fragment and no page overlay.
     */
    public AsyncTaskParseJson(MainActivity act, String t){
        taskType = t;
        activity = act;
    }

    /**
     * Shows the result page overlay as soon as the task is created; the ResultSelected and
     * before-live LiveResultSelected branches hide it again.
     */
    public AsyncTaskParseJson(MainActivity act, ResultFragment f, String t){
        taskType = t;
        activity = act;
        resultFrag = f;
        FrameLayout l = (FrameLayout) activity.findViewById(R.id.resultLoading);
        l.setVisibility(View.VISIBLE);
    }

    public AsyncTaskParseJson(MainActivity act, MoneyBoxFragment f, String t){
        taskType = t;
        activity = act;
        moneyFrag = f;
        FrameLayout l = (FrameLayout) activity.findViewById(R.id.moneyLoading);
        l.setVisibility(View.VISIBLE);
    }

    /**
     * Also hides the list message while the search loads; the search constructors below do the
     * same for their own page.
     */
    public AsyncTaskParseJson(MainActivity act, AnalysisSearchListFragment f, String t){
        taskType = t;
        activity = act;
        analysisFrag = f;
        FrameLayout l = (FrameLayout) activity.findViewById(R.id.analysisLoading);
        l.setVisibility(View.VISIBLE);
        TextView msg = (TextView) activity.findViewById(R.id.analysisListMsg);
        msg.setVisibility(View.INVISIBLE);
    }

    public AsyncTaskParseJson(MainActivity act, DreamSearchListFragment f, String t){
        taskType = t;
        activity = act;
        dreamFrag = f;
        FrameLayout l = (FrameLayout) activity.findViewById(R.id.dreamLoading);
        l.setVisibility(View.VISIBLE);
        TextView msg = (TextView) activity.findViewById(R.id.dreamListMsg);
        msg.setVisibility(View.INVISIBLE);
    }

    /**
     * Only urls[0] is used.
     */
    @Override
    protected Boolean doInBackground(String... urls) {

        taskURL = urls[0];

        JsonParser jParser = new JsonParser();

        // On a first attempt the device and version parameters are appended. Example:
        // "<base>?typ=jLive&rdt=..." becomes
        // "<base>?typ=jLive&rdt=...&muid=<id>&ver=1.0.1&ide=androidtv". On a retry the stored
        // taskURL already carries them, so the flag is only cleared.
        if (!activity.retry){
            taskURL = activity.initialURL(taskURL);
        } else {
            activity.retry = false;
        }

        Log.i("tag", "--- json Call ---");
        // Null here covers a timeout, an I/O error, a read error or a parse error, and leads to
        // false and the retry dialog.
        json = jParser.getJSONFromUrl(taskURL);
        if (json != null){
            try {
                // A response without "url" leaves the previous map in place and still counts as
                // success.
                activity.localURL = json.getJSONObject("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread. The task-type strings are distinct, so at most one of the blocks
     * below runs.
     */
    protected void onPostExecute(Boolean check) {
        if (check){

            String taskURL2 = null;

            // Endpoint map from the latest successful response.
            JSONObject localURL = activity.getLocalURL();

            if (Objects.equals(taskType, "MainLoad")) {

                if(localURL != null) {
                    try {
                        // Builds "<jDateList>?d=<dateListStart>&t=<today as yyyyMMdd>" for the
                        // result date list.
                        taskURL2 = localURL.getString("jDateList") + "?d=" + activity.getDateListStart() + "&t=" + activity.getTodayDate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    (new AsyncTaskParseJson(activity, "ResultDateList")).execute(taskURL2);
                } else {
                    Log.i("tag", "localURL : null");
                }
            }

            // Traced: a list [A,B,C,D] sets liveDate to A, removes D and then A, stores [B,C] and
            // fetches history for B. With fewer than three entries the stored list is empty,
            // getJSONObject(0) at the date lookup throws, and the chain stops in the catch.
            if (Objects.equals(taskType, "ResultDateList")) {

                JSONArray datelist;

                try {
                    datelist = json.getJSONObject("result").getJSONArray("datelist");

                    JSONObject mJsonObject = datelist.getJSONObject(0);
                    activity.liveDate = mJsonObject.getString("date");

                    datelist.remove(datelist.length() - 1);

                    Objects.equals(activity.getTodayDate(), activity.liveDate);
                    datelist.remove(0);
                    activity.todayIsLive = false;
                    Log.i("tag", "todayIsLive = false");

                    activity.localResultDateList = datelist;

                    String date = activity.localResultDateList.getJSONObject(0).getString("date");

                    if(localURL != null) {
                        taskURL2 = localURL.getString("jHistory") + "?d=" + date;
                    } else {
                        Log.i("tag", "localURL : null");
                    }
                    (new AsyncTaskParseJson(activity, "InitialResult")).execute(taskURL2);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only the last entry is removed here; the first remaining date is loaded through
            // jMoney.
            if (Objects.equals(taskType, "MoneyDateList")) {

                JSONArray datelist;

                try {
                    datelist = json.getJSONObject("result").getJSONArray("datelist");
                    datelist.remove(datelist.length() - 1);
                    activity.localMoneyDateList = datelist;

                    String date = activity.localMoneyDateList.getJSONObject(0).getString("date");

                    if(localURL != null) {
                        taskURL2 = localURL.getString("jMoney") + "?d=" + date;
                    } else {
                        Log.i("tag", "localURL : null");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                (new AsyncTaskParseJson(activity, "InitialMoney")).execute(taskURL2);
            }

            // The money box is read from result.mbox. InitialMoney ends startup, and
            // initialComplete only proceeds if all five startup values are set. MoneySelected
            // prints the money box and hides the overlay.
            if (Objects.equals(taskType, "InitialMoney") || Objects.equals(taskType, "MoneySelected")) {

                JSONObject result;

                try {
                    result = json.getJSONObject("result");
                    activity.selectedMoney = result.getJSONObject("mbox");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (Objects.equals(taskType, "InitialMoney")){
                    activity.initialComplete();
                } else {
                    moneyFrag.printMoney(activity.selectedMoney);
                    FrameLayout l = (FrameLayout) activity.findViewById(R.id.moneyLoading);
                    l.setVisibility(View.GONE);
                }
            }

            // The first element of result.draw4d becomes selectedResult. If parsing fails, draw
            // stays null and ResultSelected passes that null to printResult.
            if (Objects.equals(taskType, "InitialResult") || Objects.equals(taskType, "ResultSelected")) {

                JSONObject result, draw = null;

                try {
                    result = json.getJSONObject("result");
                    JSONArray jsonArray = result.getJSONArray("draw4d");
                    draw = jsonArray.getJSONObject(0);
                    activity.selectedResult = draw;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // InitialResult continues the chain with the money date list, using the same
                // jDateList URL shape as MainLoad.
                if (Objects.equals(taskType, "InitialResult")){
                    if(localURL != null) {
                        try {
                            taskURL2 = localURL.getString("jDateList") + "?d=" + activity.getDateListStart() + "&t=" + activity.getTodayDate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i("tag", "localURL : null");
                    }
                    (new AsyncTaskParseJson(activity, "MoneyDateList")).execute(taskURL2);
                } else {
                    resultFrag.printResult(draw);
                    FrameLayout l = (FrameLayout) activity.findViewById(R.id.resultLoading);
                    l.setVisibility(View.GONE);
                }
            }

            // The response is compared with liveDate. An empty flag on the live date means the
            // draw is on, and a non-empty flag on the live date means it has finished; both set
            // row 0 and do nothing else. Any other date counts as before the draw: the startup
            // path loads history for the second stored date with row 1, and a selection shows a
            // blank page for today.
            if (Objects.equals(taskType, "InitialLiveResult") || Objects.equals(taskType, "LiveResultSelected")) {

                JSONObject result;
                String date, flag;

                try {
                    result = json.getJSONObject("result");
                    date = result.getString("date");
                    flag = result.getString("flag");

                    if (Objects.equals(flag, "") && Objects.equals(date, activity.getLiveDate())){ // live is on, show live date
                        Log.i("tag", "LiveResult : onLive");
                        activity.liveSelectedRow = 0;
                    } else if (!Objects.equals(flag, "") && Objects.equals(date, activity.getLiveDate())){ // after
                        Log.i("tag", "LiveResult : after");
                        activity.liveSelectedRow = 0;
                    } else { // before live
                        Log.i("tag", "LiveResult : before");
                        if (Objects.equals(taskType, "InitialLiveResult")) {
                            activity.liveSelectedRow = 1;
                            // Needs at least two stored result dates; otherwise getJSONObject(1)
                            // throws and the catch ends the branch.
                            String tempDate = activity.localResultDateList.getJSONObject(1).getString("date");

                            if(localURL != null) {
                                taskURL2 = localURL.getString("jHistory") + "?d=" + tempDate;
                            } else {
                                Log.i("tag", "localURL : null");
                            }
                            (new AsyncTaskParseJson(activity, "InitialResult")).execute(taskURL2);
                        } else {
                            resultFrag.printBlank(activity.todayDate);
                            FrameLayout l = (FrameLayout) activity.findViewById(R.id.resultLoading);
                            l.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The list from result.analyze is passed to the fragment even when parsing failed and
            // it is still null.
            if (Objects.equals(taskType, "AnalysisSearch")) {

                JSONArray analyzeList = null;

                try {
                    analyzeList = json.getJSONObject("result").getJSONArray("analyze");
                    activity.analysisSearchList = analyzeList;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                analysisFrag.printAnalysis(analyzeList);
                FrameLayout l = (FrameLayout)activity.findViewById(R.id.analysisLoading);
                l.setVisibility(View.GONE);
            }

            // Takes result.dream.n; as with analysis, a parse failure passes null to printDream.
            if (Objects.equals(taskType, "DreamSearch")) {

                JSONArray dream = null;

                try {
                    dream = json.getJSONObject("result").getJSONObject("dream").getJSONArray("n");
                    activity.dreamSearchList = dream;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dreamFrag.printDream(dream);
                FrameLayout l = (FrameLayout)activity.findViewById(R.id.dreamLoading);
                l.setVisibility(View.GONE);
            }

        } else {

            // A cancelled task shows nothing. Otherwise any open dialog is cancelled first so only
            // one popup shows, and retry is set so the re-run keeps its URL as it is.
            if(!this.isCancelled()){
                Log.i("tag", "Failed taskType : " + taskType);
                if (activity.myDialog != null && activity.myDialog.isShowing()){
                    activity.myDialog.cancel();
                }

                activity.retry = true;
                displayPopupDialog();
            }
        }

    }

    /**
     * Builds a dialog that cannot be dismissed by back or by touching outside it; Exit ends the
     * process with System.exit(0), and Retry creates a fresh task, because an AsyncTask can only
     * execute once.
     */
    public void displayPopupDialog(){
        LayoutInflater factory = LayoutInflater.from(this.activity);
        final View myView = factory.inflate(R.layout.popup_dialog, null);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.popupDialogCustom));

        dialogBuilder.setTitle(R.string.popup_title);
        dialogBuilder.setView(myView);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.popup_buttonExit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });

        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.popup_buttonRetry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Startup types retry with no fragment. Page types retry only while their page is
                // still the current menu (0 result, 1 money, 2 analysis, 3 dream); otherwise
                // nothing runs.
                switch (taskType){
                    case "MainLoad":
                    case "ResultDateList":
                    case "MoneyDateList":
                    case "InitialResult":
                    case "InitialMoney":
                        //for startup
                        (new AsyncTaskParseJson(activity, taskType)).execute(taskURL);
                        break;
                    case "InitialLiveResult":
                    case "LiveResultSelected":
                    case "ResultSelected":
                        if (activity.getCurrentMenu() == 0){
                            // The new page task is kept in activity.async.
                            activity.async = (new AsyncTaskParseJson(activity, resultFrag, taskType));
                            activity.async.execute(taskURL);
                        }
                        break;
                    case "MoneySelected":
                        if (activity.getCurrentMenu() == 1){
                            activity.async = (new AsyncTaskParseJson(activity, moneyFrag, taskType));
                            activity.async.execute(taskURL);
                        }
                        break;
                    case "AnalysisSearch":
                        if (activity.getCurrentMenu() == 2){
                            activity.async = (new AsyncTaskParseJson(activity, analysisFrag, taskType));
                            activity.async.execute(taskURL);
                        }
                        break;
                    case "DreamSearch":
                        if (activity.getCurrentMenu() == 3){
                            activity.async = (new AsyncTaskParseJson(activity, dreamFrag, taskType));
                            activity.async.execute(taskURL);
                        }
                        break;
                }

            }
        });
        // Kept on the activity so a later failure can cancel it before showing its own.
        activity.myDialog = dialogBuilder.create();
        activity.myDialog.show();

        // The buttons are looked up after show(), which is when the dialog builds them; both get
        // the menu button background, and Retry is given focus.
        Button button2 = activity.myDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button button1 = activity.myDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button2.requestFocus();
        if (button2 != null) {
            button2.setBackgroundResource(R.drawable.menubutton);
        }

        if (button1 != null) {
            button1.setBackgroundResource(R.drawable.menubutton);
        }
    }
}
