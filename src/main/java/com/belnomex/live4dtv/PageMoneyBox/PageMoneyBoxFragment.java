/*
 * Hosts the money box page: it puts the date list on the left and the record view on the right as
 * separate fragments. It reports a screen view on each resume. On pause it cancels MainActivity's
 * async work, removes the date list and stops the record view's animation.
 */
package com.belnomex.live4dtv.PageMoneyBox;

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

public class PageMoneyBoxFragment extends Fragment {
    protected Activity mActivity;
    /**
     * Shared tracker taken from the application in onCreate.
     */
    private Tracker mTracker;
    // Set when onPause removes the date list, so that onResume puts it back.
    private boolean dateListRemoved = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_page_container_leftright, container, false);
        // The tags "MoneyBoxDate" and "MoneyBox" are how MoneyBoxFragment and onPause find these
        // fragments, so they must match those lookups.
        getFragmentManager().beginTransaction().replace(R.id.container_pageLeft, new MoneyBoxDateFragment(), "MoneyBoxDate").commit();
        getFragmentManager().beginTransaction().replace(R.id.container_pageRight, new MoneyBoxFragment(), "MoneyBox").commit();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to the page counts as a new screen view.
        mTracker.setScreenName(getString(R.string.pageMoneyBox));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The page's view stays when only the app was left (the home button), so the date list
        // removed by onPause is added again; it restores its row from the "fragmentCache".
        if (dateListRemoved) {
            getFragmentManager().beginTransaction().replace(R.id.container_pageLeft, new MoneyBoxDateFragment(), "MoneyBoxDate").commit();
            dateListRemoved = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i("tag", "PageMoneyBox Pause !!!");
        // Cancels MainActivity's async work with true, so a load still running when the page is
        // left is stopped as well.
        if (((MainActivity) getActivity()).async != null) {
            ((MainActivity) getActivity()).async.cancel(true);
        }
        Fragment mb = getFragmentManager().findFragmentByTag("MoneyBoxDate");
        if (mb != null) {
            getFragmentManager().beginTransaction().remove(mb).commit();
            dateListRemoved = true;
        }
        // The record view's timer restarts itself from onFinish, so it is cancelled here as well.
        MoneyBoxFragment mbo = (MoneyBoxFragment)getFragmentManager().findFragmentByTag("MoneyBox");
        if (mbo.moneyHighlightTimer != null) {
            mbo.moneyHighlightTimer.cancel();
        }
    }
}
