/*
 * Shows the host activity's money date list in a D-pad driven ListView and loads rows into a
 * preallocated Date array in batches of ten as the selection nears the end of the loaded part.
 * onAttach restores the selection, scroll position and batch bounds from the "fragmentCache"
 * preferences, onCreateView loads the first range and wires the listeners, and onPause writes that
 * state back. Pressing enter or center on a different row cancels the activity's current task and
 * starts an AsyncTaskParseJson for that date, aimed at the fragment tagged "MoneyBox". The arrow
 * images show or hide by selected position and switch to pressed images while a key is down.
 */
package com.belnomex.live4dtv.PageMoneyBox;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belnomex.live4dtv.Main.AnalyticsApplication;
import com.belnomex.live4dtv.Main.AsyncTaskParseJson;
import com.belnomex.live4dtv.Main.Date;
import com.belnomex.live4dtv.Main.DateAdapter;
import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyBoxDateFragment extends Fragment {

	protected Activity mActivity;
	private Tracker mTracker;

	JSONArray dateList;
	Date[] date_data;

	ListView listView;
	ImageView scrollerUp, scrollerDown;

	public int moneySelectedRow = 0;

	int cacheFirstVisiblePosition = 0, padding = 5;
	/**
	 * rowMoneyBegin and rowMoneyEnd are the half-open range the next addData call fills.
	 * rowReachNextInsert is the selected position that triggers that call, insertGap rows before
	 * the loaded end, so it starts at 10 - 4 = 6.
	 */
	int rowMoneyBegin = 0, rowMoneyEnd = 10, rowRecalculatePerTime = 10, insertGap = 4, rowReachNextInsert = rowMoneyEnd - insertGap;
	boolean rowNextInsert = false;
	/**
	 * Integer.MIN_VALUE means the final, shorter batch has not been reached yet;
	 * rowInsertRecalculate then stores that batch's size here.
	 */
	int rowEndPartRecalculatePerTime = Integer.MIN_VALUE;
	int dateListLength;
	boolean scrollerCache = false;
	int cacheScrollerUp, cacheScrollerDown;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		SharedPreferences cache = activity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);

		// A -1 default means nothing was saved. rowMoneyBegin always comes back as 0, because
		// onPause saves 0, so onCreateView reloads every row from the first one up to the saved
		// end.
		if(cache.getInt("moneySelectedRow", -1) != -1){
			moneySelectedRow = cache.getInt("moneySelectedRow", -1);
			cacheFirstVisiblePosition = cache.getInt("cacheMoneyFirstVisiblePosition", -1);
			rowMoneyBegin = cache.getInt("rowMoneyBegin", -1);
			rowMoneyEnd = cache.getInt("rowMoneyEnd", -1);
			rowReachNextInsert = cache.getInt("rowMoneyReachNextInsert", -1);
			scrollerCache = true;
			cacheScrollerUp = cache.getInt("moneyScrollerUp", -1);
			cacheScrollerDown = cache.getInt("moneyScrollerDown", -1);
		}

		// date_data is sized to the whole list once here, and entries not yet loaded stay null.
		dateList =  ((MainActivity) getActivity()).getLocalMoneyDateList();
		try{
			Log.i("tag", "Moneybox 1st date :"+ dateList.getJSONObject(0).getString("date"));
		}catch(JSONException e){
			e.printStackTrace();
		}
		dateListLength = dateList.length();
		Log.i("tag", "dateList Total Length :"+ dateListLength);

		date_data = new Date[dateListLength];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.show_datelist, container, false);

		// Loads the current range, then rowInsertRecalculate moves the range on to the next batch.
		// On a first start this loads rows 0 to 9 and leaves the range at 10 to 20.
		addData(rowMoneyBegin, rowMoneyEnd);

		Log.i("tag", "rowReachNextInsert = "+rowReachNextInsert);
		rowInsertRecalculate(); 
		
		listView = (ListView) view.findViewById(R.id.listZone);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		DateAdapter adapter = new DateAdapter(mActivity, R.layout.daterow, date_data);
		listView.setAdapter(adapter);

		listView.setItemChecked(moneySelectedRow, true);
		listView.setSelectionFromTop(cacheFirstVisiblePosition, padding);  

		scrollerUp = (ImageView) view.findViewById(R.id.dateScrollUp);
		scrollerDown = (ImageView) view.findViewById(R.id.dateScrollDown);

		if(!scrollerCache){
			scrollerUp.setVisibility(View.INVISIBLE);

			// Without cached state, the down arrow shows only when the list holds at least 9 rows.
			if(listView.getCount() >= 9){
				scrollerDown.setVisibility(View.VISIBLE);//default           
			}else{
				scrollerDown.setVisibility(View.INVISIBLE);
			}
		}else{
			scrollerUp.setVisibility(cacheScrollerUp);
			scrollerDown.setVisibility(cacheScrollerDown);
		}



		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// clicks never change the checked row; only the enter key does
				listView.setItemChecked(position, false);
				listView.setItemChecked(moneySelectedRow, true);
			}
		});

		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				cacheFirstVisiblePosition = listView.getFirstVisiblePosition();

				// begin equals end only after the range has reached the list length, which stops
				// further loads. With 25 dates, selecting row 6 loads 10 to 19 and moves the
				// trigger to 16. Selecting row 16 loads 20 to 24, keeps the trigger at 16, and
				// leaves the range at 25 to 25.
				if(position >= rowReachNextInsert && rowMoneyBegin != rowMoneyEnd){//row insert
					Log.i("tag", "Position "+position +" >= rowReachNextInsert "+rowReachNextInsert);
					addData(rowMoneyBegin, rowMoneyEnd);
					// Must run before rowInsertRecalculate, since it reads the end of the batch
					// just loaded.
					rowUpdateNextInsert();
					rowInsertRecalculate(); 
				}else{//no insert
					Log.i("tag", "Position "+position);
				}

				int lastPosition = listView.getCount()-1;

				// The up arrow shows from position 8 and hides only at position 0. The down arrow
				// shows while at least 8 rows lie below and hides only on the last row. Between
				// those points each arrow keeps its previous state.
				if(position >= 8){
					setScrollVisibility(scrollerUp, true);	
				}else if(position == 0){
					setScrollVisibility(scrollerUp, false);
				}

				if(position <= lastPosition-8){
					setScrollVisibility(scrollerDown, true);	
				}else  if(position == lastPosition){
					setScrollVisibility(scrollerDown, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Log.i("tag", ">>>>>>>>>>>>>>>> nothing selected");
			}     
		});

		listView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Up and down only swap the arrow images and fall through to return false, so the
				// ListView still moves the selection itself.
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					switch(keyCode){
						case KeyEvent.KEYCODE_DPAD_UP : 
							moveUp();
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN : 
							moveDown();
							break;
						case KeyEvent.KEYCODE_DPAD_CENTER :
						case KeyEvent.KEYCODE_ENTER : 
							mTracker.send(new HitBuilders.EventBuilder()
									.setCategory(getString(R.string.eventCategory))
									.setAction(getString(R.string.eventActionMoneyBox))
									.build());

							// Pressing again on the row already checked sends no new request.
							if(moneySelectedRow != listView.getSelectedItemPosition()){
								callMoneyAsync(listView.getSelectedItemPosition());
								listView.setItemChecked(moneySelectedRow, false);
								moneySelectedRow = listView.getSelectedItemPosition();
								listView.setItemChecked(moneySelectedRow, true);
							}
							break;
						// The page keys move one row, as the D-pad does; the ListView's own page jump
						// would draw rows that addData has not loaded yet.
						case KeyEvent.KEYCODE_PAGE_UP :
							moveUp();
							listView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, event);
							// Returning true keeps the ListView from also acting on the page key
							// after the one-row move.
							return true;
						case KeyEvent.KEYCODE_PAGE_DOWN :
							moveDown();
							listView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, event);
							return true;
					}
				}
				// Any key release restores both default arrow images.
				if(event.getAction() == KeyEvent.ACTION_UP){
					resetScrollDefault();
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("tag", "MoneyBoxDateFragment Pause - Save !!!");

		SharedPreferences cache = mActivity.getSharedPreferences("fragmentCache", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();

		Log.i("tag", "moneySelectedRow : "+moneySelectedRow);
		editor.putInt("moneySelectedRow", moneySelectedRow);
		Log.i("tag", "cacheMoneyFirstVisiblePosition : "+cacheFirstVisiblePosition);
		editor.putInt("cacheMoneyFirstVisiblePosition", cacheFirstVisiblePosition);
		Log.i("tag", "rowMoneyBegin : "+0);
		editor.putInt("rowMoneyBegin", 0);

		int rowMoneyEndValue;

		// Both branches subtract the size of the pending batch, so the saved end equals
		// rowMoneyBegin, one past the last loaded row. A range of 20 to 25 with a partial size of
		// 5 saves 20, and a full range of 10 to 20 saves 10.
		if(rowEndPartRecalculatePerTime == Integer.MIN_VALUE){
			rowMoneyEndValue = rowMoneyEnd - rowRecalculatePerTime;
			Log.i("tag", "rowMoneyEndPartRecalculatePerTime "+rowRecalculatePerTime+" rowMoneyEndValue : "+rowMoneyEndValue);
		}else{
			rowMoneyEndValue = rowMoneyEnd - rowEndPartRecalculatePerTime;
			Log.i("tag", "rowMoneyEndPartRecalculatePerTime "+rowEndPartRecalculatePerTime+" rowMoneyEndValue : "+rowMoneyEndValue);
		}

		editor.putInt("rowMoneyEnd", rowMoneyEndValue);
		Log.i("tag", "rowMoneyReachNextInsert : "+rowReachNextInsert);
		editor.putInt("rowMoneyReachNextInsert", rowReachNextInsert); 
		// The raw visibility constants are stored and passed straight back to setVisibility in
		// onCreateView.
		editor.putInt("moneyScrollerUp", scrollerUp.getVisibility());
		editor.putInt("moneyScrollerDown", scrollerDown.getVisibility());

		editor.apply();	
	}

	/**
	 * Fills date_data from index begin up to end, converting each "date" string with
	 * convertDateString mode 0. The first JSONException stops the loop and leaves the remaining
	 * entries as they were.
	 */
	public void addData(int begin, int end){

		JSONObject jsonObject;

		MainActivity tempActivity = ((MainActivity) getActivity());

		for(int i = begin; i < end ; i++)
		{
			String tempDate;

			try{
				jsonObject = dateList.getJSONObject(i);		
				String tempString = jsonObject.getString("date");				

				tempDate = tempActivity.convertDateString(tempString, 0);
				date_data[i] = new Date(tempDate);

				Log.i("tag", "date_data "+i+" : "+date_data[i].dateString);
			}
			catch(JSONException e){
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * rowNextInsert is set only for a full batch, so rowUpdateNextInsert moves the trigger only
	 * after a full batch. After the last partial batch the trigger stays where it was.
	 */
	public void rowInsertRecalculate(){
		rowMoneyBegin = rowMoneyEnd;

		if(rowMoneyEnd+rowRecalculatePerTime <= dateListLength){
			rowMoneyEnd = rowMoneyEnd + rowRecalculatePerTime;
			rowNextInsert = true;
		}else{
			rowEndPartRecalculatePerTime = dateListLength - rowMoneyEnd;
			rowMoneyEnd = dateListLength;
		}

		Log.i("tag", "rowInsertRecalculate : rowBegin = " +rowMoneyBegin +", rowEnd = "+rowMoneyEnd);

	}

	public void rowUpdateNextInsert(){
		if(rowNextInsert){
			// With the range just loaded ending at 20, the next trigger becomes 16.
			rowReachNextInsert = rowMoneyEnd - insertGap;
			rowNextInsert = false;
		}
		Log.i("tag", "rowReachNextInsert = "+rowReachNextInsert);
	}

	public void moveUp(){

		if(scrollerUp != null) scrollerUp.setBackgroundResource(R.drawable.scroll_up_press);

	}


	public void moveDown(){

		if(scrollerDown != null) scrollerDown.setBackgroundResource(R.drawable.scroll_down_press);

	}

	/**
	 * Only switches between VISIBLE and INVISIBLE, so a view set to GONE is left unchanged.
	 */
	public void setScrollVisibility(ImageView scroll, boolean showed){

		if(showed){
			if(scroll.getVisibility() == View.INVISIBLE ) scroll.setVisibility(View.VISIBLE);
		}else{
			if(scroll.getVisibility() == View.VISIBLE) scroll.setVisibility(View.INVISIBLE);
		}

	}

	public void resetScrollDefault(){
		scrollerUp.setBackgroundResource(R.drawable.scroll_up_default);
		scrollerDown.setBackgroundResource(R.drawable.scroll_down_default);
	}

	/**
	 * Builds the request from the activity's "jMoney" URL plus "?d=" and the row's raw date
	 * string.
	 */
	public void callMoneyAsync(int dateRow){

		try{
			JSONObject jsonObject = dateList.getJSONObject(dateRow);
			Log.i("tag", "date selected : "+jsonObject.getString("date"));

			String moneyUrl = ((MainActivity) getActivity()).getLocalURL().getString("jMoney"); 
			moneyUrl = moneyUrl + "?d="+jsonObject.getString("date");

			MoneyBoxFragment moneyFrag =(MoneyBoxFragment)getFragmentManager().findFragmentByTag("MoneyBox");

			// Cancelling the earlier task first leaves a single request running for the MoneyBox
			// fragment.
			if(((MainActivity) getActivity()).async != null) ((MainActivity) getActivity()).async.cancel(true);
			((MainActivity) getActivity()).async = new AsyncTaskParseJson(((MainActivity) getActivity()), moneyFrag, "MoneySelected");
			((MainActivity) getActivity()).async.execute(moneyUrl);

		}catch(JSONException e){
			e.printStackTrace();
		}

	}
}
