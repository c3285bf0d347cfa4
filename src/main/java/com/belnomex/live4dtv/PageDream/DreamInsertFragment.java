/*
 * Input pane of the dream page: it restores the last typed number from the "fragmentCache"
 * preferences, shows an edit field and a check button, and starts a search when Enter or D-pad
 * center is pressed on the check view. Each search cancels the activity's shared AsyncTask and
 * starts a new one that delivers results to the fragment tagged "DreamSearchList". The key and
 * focus listeners hand D-pad focus between the edit field and the main menu by toggling the menu
 * layout's descendant focusability.
 */
package com.belnomex.live4dtv.PageDream;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.belnomex.live4dtv.Main.AnalyticsApplication;
import com.belnomex.live4dtv.Main.AsyncTaskParseJson;
import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import org.json.JSONException;

public class DreamInsertFragment extends Fragment{
	View view;
	protected Activity mActivity;
	private Tracker mTracker;
	/**
	 * Text restored in onAttach from the key that PageDreamFragment.onPause writes; onAttach runs
	 * before onCreateView, so the value is ready when the field is inflated, and it stays null
	 * when nothing was saved.
	 */
	String cacheInput = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		SharedPreferences settings = activity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);
		String strInput = settings.getString("dreamInput", null);
		if (strInput!=null) {	
			Log.i("tag","SharedPreference dream_input : "+strInput);
			cacheInput=strInput;
		}
		else
			Log.i("tag","SharedPreference dream_input : Null");
		return;
	}
	
	//Google analytics
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
    	mTracker = application.getDefaultTracker();
	}
    
	@Override
	public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState) {
        //return inflate layout xml file
        view = inflater.inflate(R.layout.show_dream_insert, container, false);
        
        //inflate svg Drawable: check button
        ImageView imgViewCheck = (ImageView)view.findViewById(R.id.dreamCheckButton);
        SVG svgCheckDream = SVGParser.getSVGFromResource(getResources(),R.raw.buttongreen);
        
        // The SVG becomes a PictureDrawable, which is drawn on a software layer because
        // hardware-accelerated canvases on older Android versions do not draw Picture objects.
        imgViewCheck.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imgViewCheck.setImageDrawable(svgCheckDream.createPictureDrawable());
        
      //restore value if last cache existed. set under inflate call
        if (cacheInput!=null)
        	//EDITABLE buffer so the text can be edited and the cursor placed
        	((EditText)view.findViewById(R.id.dreamInput)).setText(cacheInput , BufferType.EDITABLE);
        
        final EditText dreamInput = (EditText)view.findViewById(R.id.dreamInput);
		final TextView dreamCheck = (TextView)view.findViewById(R.id.dreamCheck);
        // The menu entry lives in the activity's layout, not this fragment's, and is captured once
        // as the focus target for the D-pad left key.
        final TextView resultPage = (TextView)mActivity.findViewById(R.id.menuBox1);
        
        dreamCheck.setOnKeyListener(new OnKeyListener() {
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			// Handling only ACTION_DOWN gives one search per key press instead of a second one
    			// on key release.
    			if (event.getAction() == KeyEvent.ACTION_DOWN) {
    				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
    					//Send dream input to main activity for search and put the number into fragment
    					String input=dreamInput.getText().toString();
    					callDreamJson(input);
    					
    					// Google Analytics-Send event with the searched number.
    					mTracker.send(new HitBuilders.EventBuilder()
    			                .setCategory(getString(R.string.eventCategory))
    			                .setAction(getString(R.string.eventActionDream))
    			                .set("search number:", input)
    			                .build());
    				}
    			}
    			// Returning false leaves the key event unconsumed so the view's default key
    			// handling still runs.
    			return false;
    		}
    	});
        
        dreamInput.setOnKeyListener(new OnKeyListener() {
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			if (event.getAction() == KeyEvent.ACTION_DOWN) {
    				// Left leaves the input: the main menu is allowed to take focus again before
    				// focus moves to the menu entry, undoing the block set when the field gained
    				// focus.
    				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
    					LinearLayout mainMenuLayout =  (LinearLayout)getActivity().findViewById(R.id.mainMenuLayout);
    					mainMenuLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    					resultPage.requestFocus();
    				}
    			}
    			return false;
    		}
    	});
    	
        dreamInput.setOnFocusChangeListener(new OnFocusChangeListener() {
    		public void onFocusChange(View v, boolean hasFocus) {
    			if (hasFocus) {
    				// Putting the cursor at the end lets a restored number be extended; clearing
    				// the hint and blocking the main menu's descendants keeps D-pad moves from
    				// jumping into the menu while typing.
    				dreamInput.setSelection(dreamInput.getText().length()); 
    				dreamInput.setHint("");
    				LinearLayout mainMenuLayout =  (LinearLayout)getActivity().findViewById(R.id.mainMenuLayout);
    				mainMenuLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    			}
    			else{
    				dreamInput.setHint(getString(R.string.insertNo_hint));
    			}
    		}
    	});
		return view;
	}
	
	/**
	 * Starts a search for the given number: for "1234" the request is the "jDream" URL plus
	 * "?n=1234", while "12345" has length 5 and is only logged. An empty string also passes the
	 * length check.
	 */
	public void callDreamJson(String number){
		//Only search inputs of at most 4 digits
		if(number.length()<5){
			try {
				//Build dream API url
				String jsonDreamUrl = ((MainActivity)getActivity()).getLocalURL().getString("jDream");
				String fullDreamUrl = jsonDreamUrl + "?n="+number;
				DreamSearchListFragment listDreamFragment = (DreamSearchListFragment) getFragmentManager().findFragmentByTag(
						"DreamSearchList");
				
				//Cancel AsyncTask of previous API call
				if(((MainActivity)getActivity()).async != null)
					((MainActivity)getActivity()).async.cancel(true);
				
				//Remake AsyncTask for newly API call
				((MainActivity)getActivity()).async = new AsyncTaskParseJson(((MainActivity)getActivity()), listDreamFragment,"DreamSearch");
				((MainActivity)getActivity()).async.execute(fullDreamUrl);
				
				} catch (JSONException e) {
				// getString throws when the URL table has no "jDream" key; since that happens
				// before the cancel, any earlier task keeps running and no new one starts.
				e.printStackTrace();
				}
		}
		else{
			Log.i("tag","Dream input value : " + number.length() );
		}
	}

}
