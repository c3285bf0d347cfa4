/*
 * Builds the results page from two child panes and reports a screen view on each resume. onAttach
 * stores the activity before onCreate uses it to reach the application's shared Tracker. That cast
 * needs the app to run as AnalyticsApplication, and onPause needs the host to be a MainActivity.
 * onCreateView puts a ResultDateFragment on the left and a ResultFragment on the right. onPause
 * cancels MainActivity.async if one exists.
 */
package com.belnomex.live4dtv.PageResult;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belnomex.live4dtv.Main.AnalyticsApplication;
import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

/**
 * The results page: the date list on the left, the chosen date's draw on the right.
 */
public class PageResultFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreate reads it.
     */
    protected Activity mActivity;
    private Tracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two transactions below run later on the main looper, by which time v and its
        // containers are in the view hierarchy.
        View v = inflater.inflate(R.layout.fragment_page_container_leftright, container, false);
        // ResultFragment and MainActivity.callResultDate find these fragments by their tags.
        getFragmentManager().beginTransaction().replace(R.id.container_pageLeft, new ResultDateFragment(), "ResultDate").commit();
        getFragmentManager().beginTransaction().replace(R.id.container_pageRight, new ResultFragment(), "Result").commit();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from another page or from the home screen
        // counts as a new screen view.
        mTracker.setScreenName(getString(R.string.pageResult));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("tag", "PageResult Pause !!!");
        // A result delivered after the page is left would reach a removed ResultFragment.
        if (((MainActivity) getActivity()).async != null) {
            ((MainActivity) getActivity()).async.cancel(true);
        }
    }
}
