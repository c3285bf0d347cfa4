/*
 * Container for the dream page that places the input pane and the result pane into its two halves,
 * sends a screen view to analytics on each resume, and on pause cancels the activity's running
 * search and saves the typed number for DreamInsertFragment to restore.
 */
package com.belnomex.live4dtv.PageDream;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

public class PageDreamFragment extends Fragment {
	
	protected Activity mActivity;
	private Tracker mTracker;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	//Google analytics
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
    	mTracker = application.getDefaultTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// return inflate layout xml file
		View view = inflater.inflate(
				R.layout.fragment_page_container_updown_a, container, false);
        
		FragmentManager pageDreamFm = getFragmentManager();
		// The transactions go through the activity's fragment manager and commit asynchronously,
		// so the panes are added after this view is returned and attached.
		FragmentTransaction pageDreamFt = pageDreamFm.beginTransaction();
		// The tags "DreamInsert" and "DreamSearchList" are how other code finds these panes;
		// DreamInsertFragment looks up the list by its tag to send it search results.
		pageDreamFt.replace(R.id.container_pageUpA, new DreamInsertFragment(), "DreamInsert");
		pageDreamFt.commit();
		
		FragmentTransaction pageDreamFt2 = pageDreamFm.beginTransaction();
		pageDreamFt2.replace(R.id.container_pageDownA, new DreamSearchListFragment(), "DreamSearchList");
		pageDreamFt2.commit();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Google Analytics- Screen
        mTracker.setScreenName(getString(R.string.pageDream));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	//Save input value to cache when leaving the page
    @Override
    public void onPause() {

    	super.onPause();
    	
		Log.i("tag","PageDream Pause - Save !!!");
    	
    	//Cancel running AsyncTask
		if(((MainActivity)getActivity()).async != null)
			((MainActivity)getActivity()).async.cancel(true);
		
    	String strInput = ((EditText)mActivity.findViewById(R.id.dreamInput)).getText().toString();
		SharedPreferences settings = mActivity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// An empty field writes nothing, so the value saved on an earlier pause stays in the
		// cache.
		if (strInput.length()!=0){	
			editor.putString("dreamInput", strInput);
			Log.i("tag","SharedPreference dream_input : "+strInput);
		}
		else
			Log.i("tag","SharedPreference dream_input : Null");
		// apply writes the edit in the background without blocking the pause.
		editor.apply();
    }
}
