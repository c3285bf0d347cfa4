/*
 * Hosts the analysis page by placing AnalysisInsertFragment above AnalysisSearchListFragment,
 * under the tags the other two fragments use to find each other. On resume it reports a screen
 * view. On pause it cancels any running fetch and saves the typed number and the ibox flag to the
 * "fragmentCache" preferences, which AnalysisInsertFragment reads back on attach.
 */
package com.belnomex.live4dtv.PageAnalysis;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belnomex.live4dtv.Main.AnalyticsApplication;
import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

public class PageAnalysisFragment extends Fragment {

    //  GoogleAnalytics
    private Tracker mTracker;
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  GoogleAnalytics
        AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_page_container_updown, container, false);

        //Create two Fragments AnalysisInsert (UP) and AnalysisSearchList (DOWN)
        getFragmentManager().beginTransaction()
                .replace(R.id.container_pageUp, new AnalysisInsertFragment(), "AnalysisInsert")
                .commit();
        getFragmentManager().beginTransaction()
                .replace(R.id.container_pageDown, new AnalysisSearchListFragment(), "AnalysisSearchList")
                .commit();

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        //  GoogleAnalytics
        mTracker.setScreenName(getString(R.string.pageAnalysis));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("tag","PageAnalysis Pause - Save !!!");

        //Cancelled ASYNC thread !!!
        if (((MainActivity) getActivity()).async != null) {
            ((MainActivity) getActivity()).async.cancel(true);
        }

        /*----------------------------------------------------------------------------------*/
        //Save data to Fragment CACHE ( SharedPreferences )
        EditText input = (EditText)mActivity.findViewById(R.id.analysisInput);
        String cacheInput = input.getText().toString();

        AnalysisInsertFragment fragment = (AnalysisInsertFragment) getFragmentManager().findFragmentByTag("AnalysisInsert");

        //  Save data in SharedPreferences
        SharedPreferences prefs = mActivity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        //  Check values => Save!!!
        if(cacheInput.length()!=0){
            editor.putString("analysisInput",cacheInput);
            // Text and ibox are stored together, matching onAttach, which reads ibox only when
            // text is present.
            editor.putInt("analysisIbox",fragment.getIbox());
            Log.i("tag","SharedPreference analysis_input : "+cacheInput);
        } else{
            Log.i("tag","SharedPreference analysis_input : Null");
        }
        editor.apply();
    }
}
