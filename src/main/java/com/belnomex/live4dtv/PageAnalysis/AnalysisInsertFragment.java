/*
 * Builds the input half of the analysis page: a number field, an on/off flag held in ibox, and a
 * check button, all driven by remote-control keys. Pressing centre or enter on the check button,
 * or toggling the ibox view, passes the typed number and ibox to callAnalysisJson.
 * callAnalysisJson starts a background JSON fetch and hands it the fragment tagged
 * "AnalysisSearchList". Up, down and page keys on any of the three views scroll that fragment's
 * ListView through scrollUP and scrollDOWN, which look it up through the activity, and releasing a
 * key restores the default scroll-arrow images. onAttach restores the typed text and ibox from the
 * "fragmentCache" preferences that PageAnalysisFragment writes on pause.
 */
package com.belnomex.live4dtv.PageAnalysis;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.belnomex.live4dtv.Main.AnalyticsApplication;
import com.belnomex.live4dtv.Main.AsyncTaskParseJson;
import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import org.json.JSONException;

public class AnalysisInsertFragment extends Fragment{

    View view;
    /**
     * Search flag sent as the "b" query parameter. A value of 1 shows the on image and any other
     * value shows the off image. The toggle only ever sets 0 or 1, and the value defaults to 1
     * unless onAttach restores a cached one.
     */
    int ibox=1;
    /**
     * Rows moved per scroll key press; nothing shown changes it from 1.
     */
    int scrollValue=1;
    InputMethodManager imm;
    /**
     * Text restored from preferences in onAttach and written into the input field once the view
     * exists in onCreateView; null when nothing was cached.
     */
    String cacheInput = null;

    //  GoogleAnalytics
    private Tracker mTracker;
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;

        // Same file and keys that PageAnalysisFragment.onPause writes. ibox is read back only when
        // text was cached, because onPause stores the two together and only for non-empty text.
        SharedPreferences pref = activity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);
        String cache = pref.getString("analysisInput",null);
        if(cache != null){
            Log.i("tag","SharedPreference analysis_input : "+cache);
            ibox = pref.getInt("analysisIbox",1);
            cacheInput = cache;
        } else{
            Log.i("tag","SharedPreference analysis_input : Null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  GoogleAnalytics
        AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.show_analysis_insert, container, false);

        /*---------------------------------------------------------------------------------------*/
        // I-BOX
        ImageView ImageButtonIbox = (ImageView) view.findViewById(R.id.analysisIbox);
        SVG svg;
        //  Image follows the current ibox value
        if(ibox==1) {
            svg = SVGParser.getSVGFromResource(getResources(), R.raw.iboxon);
        } else {
            svg = SVGParser.getSVGFromResource(getResources(), R.raw.iboxoff);
        }
        // Drawn on a software layer because hardware acceleration does not render picture
        // drawables, such as the one made from the SVG, on older Android versions.
        ImageButtonIbox.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        ImageButtonIbox.setImageDrawable(svg.createPictureDrawable());

        /*---------------------------------------------------------------------------------------*/
        // BUTTON
        ImageView ImageButtonCheck = (ImageView) view.findViewById(R.id.analysisCheckButton);
        svg = SVGParser.getSVGFromResource(getResources(), R.raw.buttongreen);
        ImageButtonCheck.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        ImageButtonCheck.setImageDrawable(svg.createPictureDrawable());

        // Set SharedPreferences ( Fragment Cache data )
        if(cacheInput!=null){
            EditText input = (EditText)view.findViewById(R.id.analysisInput);
            input.setText(cacheInput, TextView.BufferType.EDITABLE);
        }

        /*---------------------------------------------------------------------------------------*/
        // button1 = Analysis input
        final EditText analysisInput = (EditText) view.findViewById(R.id.analysisInput);

        // button2 = Analysis check
        final TextView analysisCheck = (TextView) view.findViewById(R.id.analysisCheck);

        // button3 = Ibox checked
        final TextView iboxCheck = (TextView) view.findViewById(R.id.iboxCheck);

        // button4 = insertNO page button
        final TextView resultPage = (TextView) mActivity.findViewById(R.id.menuBox1);

        /*----------------------------Analysis KeyListener--------------------------------------------*/
        analysisCheck.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // All three listeners act only on ACTION_DOWN and always return false, so the key
                // is never consumed and the view's default key handling still runs after
                // scrolling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            scrollUP();
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            scrollDOWN();
                            break;

                        case KeyEvent.KEYCODE_PAGE_UP:
                            scrollUP();
                            break;

                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            scrollDOWN();
                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // The search uses whatever is in the field at this moment;
                            // callAnalysisJson only logs it when it is five or more characters
                            // long.
                            String number = analysisInput.getText().toString();
                            callAnalysisJson(number,ibox);
                            break;
                    }
                }
                // Every key release here, whatever the key, returns the scroll arrows to the
                // default images that scrollUP and scrollDOWN replaced on press.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // TV list default
                    resetScrollDefault();
                }
                return false;
            }
        });

        /*----------------------------I-Box KeyListener--------------------------------------------*/
        iboxCheck.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            scrollUP();
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            scrollDOWN();
                            break;

                        case KeyEvent.KEYCODE_PAGE_UP:
                            scrollUP();
                            break;

                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            scrollDOWN();
                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            //----------SET IBOX
                            if(ibox==1){
                                ibox=0;
                                ImageView ImageButtonIbox = (ImageView) view.findViewById(R.id.analysisIbox);
                                SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.iboxoff);
                                ImageButtonIbox.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                                ImageButtonIbox.setImageDrawable(svg.createPictureDrawable());
                            } else {
                                ibox=1;
                                ImageView ImageButtonIbox = (ImageView) view.findViewById(R.id.analysisIbox);
                                SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.iboxon);
                                ImageButtonIbox.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
                                ImageButtonIbox.setImageDrawable(svg.createPictureDrawable());
                            }
                            //--------REPEAT ANALYSIS SEARCH
                            String number = analysisInput.getText().toString();
                            callAnalysisJson(number,ibox);
                            break;
                    }
                }

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // TV list default
                    resetScrollDefault();
                }
                return false;
            }
        });

        /*-------------------------TV Input KeyListener + OnFocusChange------------------------------*/
        analysisInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            scrollUP();
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            scrollDOWN();
                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Re-allows focus inside the main menu layout, which the focus
                            // listener below blocked, so that requestFocus on the menu entry can
                            // succeed.
                            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.mainMenuLayout);
                            layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                            resultPage.requestFocus();
                            break;

                        case KeyEvent.KEYCODE_PAGE_UP:
                            scrollUP();
                            break;

                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            scrollDOWN();
                            break;
                    }
                }
                //Check SCROLL RESET conditions ...
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Unlike the other two listeners, only the four scroll keys reset the arrows,
                    // so typing digits leaves them as they are.
                    if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_UP){
                        resetScrollDefault();
                    }
                }

                return false;
            }
        });

        //Focus EditText => Cursor at end of text
        analysisInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Puts the cursor after any restored or typed text so that new digits are
                    // appended.
                    analysisInput.setSelection(analysisInput.getText().length());
                    analysisInput.setHint("");
                    LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.mainMenuLayout);
                    // While the field has focus, views inside the main menu layout cannot take
                    // focus; the DPAD_LEFT case above undoes this.
                    layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                } else {
                    analysisInput.setHint(getString(R.string.insertNo_hint));
                }
            }
        });

        return view;
    }

    /*-------------------------------------------------------------------------------------------------*/
    public void callAnalysisJson(String number, int ibox){

        //Google Analytics
        googleAnalytic(number,this.ibox);

        // The analytics event is sent with the field ibox before the length check, so inputs that
        // are not searched are still counted. The parameter ibox shadows the field and is what
        // goes into the URL; both callers pass the field. Inputs shorter than five characters,
        // including an empty one, start a search, and longer ones are only logged.
        if (number.length()<5) {
            try {
                // Appends n and b to the activity's "jAnalyze" base, so number 123 with ibox 0
                // gives base?n=123&b=0. If "jAnalyze" is missing, getString throws JSONException
                // and no task starts.
                String url = ((MainActivity) getActivity()).getLocalURL().getString("jAnalyze") + "?n=" + number + "&b=" + ibox;

                // Found by the tag PageAnalysisFragment gives it and handed to the new task
                // together with the "AnalysisSearch" label.
                AnalysisSearchListFragment listFragment = (AnalysisSearchListFragment) getFragmentManager().findFragmentByTag("AnalysisSearchList");

                // MainActivity.async holds the one shared fetch; any task already there is
                // cancelled before a new one is stored and started with the URL.
                if (((MainActivity) getActivity()).async != null) {
                    ((MainActivity) getActivity()).async.cancel(true);
                }

                ((MainActivity) getActivity()).async = new AsyncTaskParseJson((MainActivity) getActivity(), listFragment, "AnalysisSearch");
                ((MainActivity) getActivity()).async.execute(url);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.i("tag","Analysis input value : "+number.length());
        }
    }

    /**
     * Read by PageAnalysisFragment.onPause to cache the flag.
     */
    public int getIbox(){ return ibox; }

    /*-----------------------------SCROLL--------------------------------------------------------*/
    public void scrollUP(){
        // The pressed image appears even when the list is already at the top and nothing moves;
        // resetScrollDefault restores it on key release.
        ImageView scrollUp = (ImageView) mActivity.findViewById(R.id.analysisScrollUp);
        if(scrollUp!=null) {
            scrollUp.setBackgroundResource(R.drawable.scroll_up_press);
        }

        // The list belongs to AnalysisSearchListFragment's view, so it is looked up through the
        // activity.
        ListView analysisList = (ListView) mActivity.findViewById(R.id.analysisListZone);

        int positionFirst = analysisList.getFirstVisiblePosition();
        int positionLast = analysisList.getLastVisiblePosition();
        int positionMax = analysisList.getCount()-1;

        // Moves only when the first visible row is not row 0, and clamps the new first row at 0.
        // With scrollValue 1, a first row of 3 gives 2. A first row of 1 gives 0 and hides the up
        // arrow because nothing remains above.
        if(positionFirst!=0){
            ImageView scrollDown = (ImageView) mActivity.findViewById(R.id.analysisScrollDown);
            int setPosition;

            if((positionFirst-scrollValue)>=0){
                setPosition = positionFirst-scrollValue;
            } else{
                setPosition=0;
            }

            // Any upward move leaves rows below, so the down arrow is shown.
            this.setScrollVisibility(scrollDown,true);
            if((positionFirst-scrollValue)<=0){
                this.setScrollVisibility(scrollUp,false);
            }

            analysisList.setSelection(setPosition);

            Log.i("tag","---------------------------------------");
            Log.i("tag","Up positionFirst from : "+positionFirst+" to "+setPosition);
            Log.i("tag","Up positionLast from : "+positionLast+" to "+(positionLast-(positionFirst-setPosition)));
            Log.i("tag","Up positionMax : "+positionMax);
        }
    }

    public void scrollDOWN(){
        ImageView scrollDown = (ImageView) mActivity.findViewById(R.id.analysisScrollDown);
        if(scrollDown!=null) {
            scrollDown.setBackgroundResource(R.drawable.scroll_down_press);
        }

        ListView analysisList = (ListView) mActivity.findViewById(R.id.analysisListZone);

        int positionFirst = analysisList.getFirstVisiblePosition();
        int positionLast = analysisList.getLastVisiblePosition();
        int positionMax = analysisList.getCount()-1;

        // Moves only while the last row is not yet visible. The step is scrollValue or the number
        // of rows left below, whichever is smaller, added to the first visible row.
        if(positionLast!=positionMax) {
            ImageView scrollUp = (ImageView) mActivity.findViewById(R.id.analysisScrollUp);
            int setPosition;

            int scrollPosition;
            // Example with scrollValue 1 and a 10-row list (max 9): first 0 and last 7 give a step
            // of 1 and selection 1, and the down arrow stays because 8 < 9. First 1 and last 8
            // give selection 2 and hide the down arrow because 9 >= 9.
            if((positionLast+scrollValue)>positionMax){
                scrollPosition = positionMax-positionLast;
            } else{
                scrollPosition = scrollValue;
            }
            setPosition = positionFirst + scrollPosition;

            // Any downward move leaves rows above, so the up arrow is shown.
            this.setScrollVisibility(scrollUp,true);
            if((positionLast+scrollValue)>=positionMax){
                this.setScrollVisibility(scrollDown,false);
            }

            analysisList.setSelection(setPosition);

            Log.i("tag","---------------------------------------");
            Log.i("tag","Down positionFirst from : "+positionFirst+" to "+setPosition);
            Log.i("tag","Down positionLast from : "+positionLast+" to "+(positionLast+(setPosition-positionFirst)));
            Log.i("tag","Down positionMax : "+positionMax);
        }
    }

    /**
     * Only switches between VISIBLE and INVISIBLE; a button in any other state, such as GONE, is
     * left unchanged.
     */
    public void setScrollVisibility(ImageView button, boolean visible){
        if(visible){
            if(button.getVisibility()==View.INVISIBLE){
                button.setVisibility(View.VISIBLE);
            }
        } else {
            if(button.getVisibility()==View.VISIBLE){
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called on key release to undo the pressed images set by scrollUP and scrollDOWN.
     */
    public void resetScrollDefault() {
        ImageView scrollUp = (ImageView) mActivity.findViewById(R.id.analysisScrollUp);
        ImageView scrollDown = (ImageView) mActivity.findViewById(R.id.analysisScrollDown);

        scrollUp.setBackgroundResource(R.drawable.scroll_up_default);
        scrollDown.setBackgroundResource(R.drawable.scroll_down_default);
    }

    /*---------------------------------------------------------------------------------------------------*/
    public void googleAnalytic(String searchNumber, int ibox){
        // Sends one event per search request, with ibox in the label and the typed number under a
        // custom "search number:" field.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.eventCategory))
                .setAction(getString(R.string.eventActionAnalysis))
                .setLabel("ibox:"+ibox)
                .set("search number:",searchNumber)
                .build());
    }

}
