/*
 * Hosts the app: onCreate starts the startup fetch chain, and the activity keeps the state that
 * fetch tasks write and fragments read. That state is the endpoint map, the result and money date
 * lists, the selected result and money box, the search lists, the live date and the live row.
 * initialComplete adds the menu and result-page fragments and hides the full-screen loading
 * overlay once all startup data is present. It also formats dates, appends device parameters to
 * request URLs, and forwards date picks to date fragments found by tag.
 */
package com.belnomex.live4dtv.Main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belnomex.live4dtv.PageMoneyBox.MoneyBoxDateFragment;
import com.belnomex.live4dtv.PageResult.PageResultFragment;
import com.belnomex.live4dtv.PageResult.ResultDateFragment;
import com.belnomex.live4dtv.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    protected boolean todayIsLive, onLive;
    /**
     * Set by a failed task so the retried doInBackground does not append the device parameters a
     * second time; cleared there.
     */
    public boolean retry = false;
    protected String dateListStart = "20041218";
    /**
     * The base endpoint can be overridden through the "live4dtv.webURL" system property.
     */
    protected String webURL = System.getProperty("live4dtv.webURL", "http://www.draw-results.example/sg4djson.jsp");
    /**
     * ver and ide are appended by initialURL; muid is filled in onCreate and todayDate holds today
     * as yyyyMMdd.
     */
    protected String ver = "1.0.1", ide = "androidtv", muid, todayDate, liveDate;
    protected JSONObject localURL = null, selectedResult = null, selectedMoney = null;
    protected JSONArray localResultDateList = null, localMoneyDateList = null, analysisSearchList = null, dreamSearchList = null;
    public AlertDialog myDialog;
    /**
     * 0 or 1, set by the live-result handling in AsyncTaskParseJson.
     */
    protected int liveSelectedRow = 0;
    public AsyncTaskParseJson async;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        todayDate = callTodayDate();

        // muid is read before the first task starts, because that task's doInBackground calls
        // initialURL, which appends it.
        muid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String jsonURL = webURL + "?typ=jLive&rdt=&cdt=&ann=&sec=";
        Log.i("tag", "jsonURL : " + jsonURL);
        (new AsyncTaskParseJson(this, "MainLoad")).execute(jsonURL);

        // clear the fragment cache on a fresh start
        if (savedInstanceState == null) {
            // The fragment cache is cleared only on a fresh start, not when the activity is
            // recreated with saved state.
            SharedPreferences myPrefs = this.getSharedPreferences("fragmentCache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.clear().apply();
        }
    }

    public void initialComplete(){
        // All five startup values have to be non-null; otherwise this only logs and the loading
        // overlay stays visible. The "MainMenu" tag is what getCurrentMenu looks up.
        if (localURL != null && localResultDateList != null && localMoneyDateList != null && selectedResult != null && selectedMoney != null){
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.container_mainMenu, new MainMenuFragment(), "MainMenu").commit();
            fragmentManager.beginTransaction().add(R.id.container_mainPage, new PageResultFragment(), "PageResult").commit();
            FrameLayout l = (FrameLayout)findViewById(R.id.loading);
            l.setVisibility(View.GONE);
        } else {
            Log.i("tag", "initialComplete : failed");
        }
    }

    public boolean doubleBackToExitPressedOnce = false;


    @Override
    public void onBackPressed() {
        // A second press within 2 seconds finishes the activity. The first press sets the flag and
        // shows a toast, and the delayed runnable clears the flag after 2000 ms.
        if (doubleBackToExitPressedOnce) {
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;

        Toast toast = Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT);
        toast.show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public JSONObject getLocalURL(){
        return localURL;
    }

    public JSONArray getLocalResultDateList(){
        return localResultDateList;
    }

    public JSONArray getLocalMoneyDateList(){
        return localMoneyDateList;
    }

    public JSONObject getSelectedResult(){
        return selectedResult;
    }

    public JSONObject getSelectedMoney(){
        return selectedMoney;
    }

    public JSONArray getAnalysisSearchList(){
        return analysisSearchList;
    }

    public JSONArray getDreamSearchList(){
        return dreamSearchList;
    }

    public String getDateListStart(){
        return dateListStart;
    }

    public Boolean getTodayIsLive(){
        return todayIsLive;
    }

    public String getLiveDate(){
        return liveDate;
    }

    public String getTodayDate(){
        return todayDate;
    }

    public int getLiveSelectedRow(){
        return liveSelectedRow;
    }

    CountDownTimer resultRefreshTimer;

    /**
     * Uses the device's default time zone and formats the date as yyyyMMdd.
     */
    public String callTodayDate(){

        Calendar now = Calendar.getInstance();
        SimpleDateFormat dateNow = new SimpleDateFormat("yyyyMMdd");
        Log.i("tag", "todayDate : " + now.getTime());
        return dateNow.format(now.getTime());
    }

    /**
     * Parses a yyyyMMdd string. i == 0 gives "dd<day> MMM yyyy<year> (EEE)"; any other i gives
     * "EEE, dd<day> MMM yyyy<year>", where <day> and <year> are localized suffixes. Returns null
     * if the input does not parse.
     */
    public String convertDateString(String dateString, int i) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String newDateString = null;

        try {
            java.util.Date convertedDate = dateFormat.parse(dateString);
            SimpleDateFormat newDateFormat = null;

            if (i==0) {
                newDateFormat = new SimpleDateFormat("dd" + getString(R.string.day)
                        + " MMM yyyy" + getString(R.string.year) + " (EEE)");
            } else {
                newDateFormat = new SimpleDateFormat("EEE, dd" + getString(R.string.day)
                        + " MMM yyyy" + getString(R.string.year));
            }
            newDateString = newDateFormat.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }

    /**
     * Expects a fragment tagged "ResultDate" to be attached; callMoneyBoxDate below expects
     * "MoneyBoxDate".
     */
    public void callResultDate(int i){
        ResultDateFragment fragment = (ResultDateFragment)getFragmentManager().findFragmentByTag("ResultDate");
        fragment.callResultAsync(i);
    }

    public void callMoneyBoxDate(int i){
        MoneyBoxDateFragment fragment = (MoneyBoxDateFragment)getFragmentManager().findFragmentByTag("MoneyBoxDate");
        fragment.callMoneyAsync(i);
    }

    /**
     * Reads the menu index from the fragment tagged "MainMenu"; the retry dialog uses it to decide
     * whether a page retry still applies.
     */
    public int getCurrentMenu (){
        MainMenuFragment main = (MainMenuFragment)getFragmentManager().findFragmentByTag("MainMenu");
        return main.returnCurrentMenu();
    }

    /**
     * Joins with '&', so oldURL has to already contain a query string. Example: "X?typ=jLive"
     * becomes "X?typ=jLive&muid=<id>&ver=1.0.1&ide=androidtv".
     */
    public String initialURL(String oldURL){
        return oldURL + "&muid=" + muid + "&ver=" + ver + "&ide=" + ide;
    }

}
