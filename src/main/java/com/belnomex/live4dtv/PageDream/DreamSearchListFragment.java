/*
 * Result pane of the dream page: on creation it shows the activity's stored search result, or a
 * message with the list hidden when there is none. printDream turns each JSON entry into a
 * one-line Dream and binds the array to the list through DreamAdapter.
 */
package com.belnomex.live4dtv.PageDream;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamSearchListFragment extends Fragment{
	
	View view;
	protected Activity mActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
		return;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field because printDream looks up its list and message
		// views through it, so printDream needs onCreateView to have run.
		view= inflater.inflate(R.layout.show_dream_list,container,false);
		
		//Check existed Asynctask result and decide print dream result
		JSONArray dreamJson = ((MainActivity)getActivity()).getDreamSearchList();
		ListView listZone =(ListView)view.findViewById(R.id.dreamListZone);
		TextView noList =(TextView)view.findViewById(R.id.dreamListMsg);
		if(dreamJson!=null){
			noList.setVisibility(View.INVISIBLE);
			printDream(dreamJson);
		}
		else{
			noList.setVisibility(View.VISIBLE);
			listZone.setVisibility(View.INVISIBLE);
		}
		
	    return view;
		
	}
	
	//method to print Dream data
	public void printDream(JSONArray dreamJson){
		//get custom Array datarow in print mode
		Log.i("tag","Dream printed !!!");
		ListView listZone =(ListView)view.findViewById(R.id.dreamListZone);
		TextView noList =(TextView)view.findViewById(R.id.dreamListMsg);
		noList.setVisibility(View.INVISIBLE);
		listZone.setVisibility(View.VISIBLE);
		
		// One slot per JSON entry, so the adapter's row count equals the array length.
		Dream dream_data[] = new Dream[dreamJson.length()];
		
		try {
			for(int i = 0;i<dreamJson.length() ;i++){
				// A default locale language of "zh" picks the "ch" field and any other picks "en";
				// for {"i":"12","en":"fish"} outside "zh" the row reads "12  :  fish".
				String browser_language = Locale.getDefault().getLanguage();
				
				JSONObject dream_each_data = dreamJson.getJSONObject(i);
				String language_version = dream_each_data.getString("i")+"  :  ";
				//Chinese text for "zh" locale, else English
				if ( browser_language.contentEquals("zh") )
					language_version += dream_each_data.getString("ch");
				else
					language_version += dream_each_data.getString("en");
				
				dream_data[i] = new Dream(language_version);
				Log.i("tag","dream_data "+i+" : "+dream_data[i].dreamString);
			}
		} catch (JSONException e) {
			// A missing key ends the loop at that entry, leaving the later array slots unset
			// before the adapter is built.
			e.printStackTrace();
		}
		
		//Get DreamAdapter and draw on the ListView
		ListView lv = (ListView)view.findViewById(R.id.dreamListZone);
		DreamAdapter adapterDream = new DreamAdapter(mActivity, R.layout.dreamrow, dream_data);
		lv.setAdapter(adapterDream);
	}
}
