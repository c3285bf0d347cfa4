/*
 * Shows the list of result dates as a D-pad driven ListView and turns an Enter press into a
 * request for that date's result. Dates from the activity's JSON date list are converted into
 * date_data in windows of ten. onCreateView loads the first window, and onItemSelected loads the
 * next one once the focused row comes within four rows of the loaded end. onPause writes the
 * selected row, scroll position, window bounds and arrow visibility to the "fragmentCache"
 * preferences, and onAttach reads them back before onCreateView rebuilds the list. Arrow images
 * show key presses and whether more rows lie above or below.
 */
package com.belnomex.live4dtv.PageResult;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public class ResultDateFragment extends Fragment {

    protected Activity mActivity;
    /**
     * Row whose result is shown and checked in the list; only Enter or D-pad center changes it,
     * and ResultFragment.printResult reads it when a response arrives.
     */
    public int resultSelectedRow = 0;
    /**
     * One slot per date; slots past the loaded rows stay null until addData fills them.
     */
    Date[] date_data;
    /**
     * Refreshed on every selection and restored with setSelectionFromTop, 5 pixels (padding) from
     * the top.
     */
    int cacheFirstVisiblePosition = 0;
    int padding = 5;
    JSONArray dateList;
    int dateListLength;
    /**
     * [rowBegin, rowEnd) is the next window to load; rowInsertRecalculate moves it forward after
     * each load, and rowBegin equal to rowEnd means every date is loaded.
     */
    int rowBegin = 0;
    int rowEnd = 10;
    int rowRecalculatePerTime = 10;
    int insertGap = 4;
    /**
     * Focus index that triggers the next load; it starts at 6, four rows before the end of the
     * first ten.
     */
    int rowReachNextInsert = rowEnd-insertGap;
    /**
     * True after a full window was scheduled, so rowUpdateNextInsert moves the trigger; a clamped
     * final window leaves it false and the trigger stays where it was.
     */
    boolean rowNextInsert = false;
    /**
     * Integer.MIN_VALUE means the current window is full size. Otherwise it holds the size of the
     * final, clamped window, which onPause subtracts from rowEnd; that size is negative when the
     * list is shorter than the first window (-1 for nine dates), so -1 can't be the marker.
     */
    int rowEndPartRecalculatePerTime = Integer.MIN_VALUE;
    ImageView scrollerUp;
    ImageView scrollerDown;
    /**
     * True when onAttach restored saved state; the arrows then take their saved visibility instead
     * of the defaults.
     */
    boolean scrollerCache = false;
    int cacheScrollerUp;
    int cacheScrollerDown;
    ListView listView;
    private Tracker mTracker;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
        // Same preference file that onPause writes and ResultFragment.onAttach reads.
        SharedPreferences prefs = mActivity.getSharedPreferences("fragmentCache", Context.MODE_PRIVATE);

        //resultSelectedRow
        if(prefs.getInt("resultSelectedRow",-1) != (-1)){
            resultSelectedRow = prefs.getInt("resultSelectedRow",-1);
            cacheFirstVisiblePosition = prefs.getInt("cacheFirstVisiblePosition",-1);
            rowBegin = prefs.getInt("rowBegin",-1);
            rowEnd = prefs.getInt("rowEnd",-1);
            rowReachNextInsert = prefs.getInt("rowReachNextInsert",-1);
            scrollerCache = true;
            cacheScrollerUp = prefs.getInt("resultScrollerUp",-1);
            cacheScrollerDown = prefs.getInt("resultScrollerDown",-1);
        }else if(((MainActivity)getActivity()).getTodayIsLive()){
            resultSelectedRow = ((MainActivity)getActivity()).getLiveSelectedRow();
        }

        //dateList
        dateList = ((MainActivity) getActivity()).getLocalResultDateList();
        dateListLength = dateList.length();
        // Sized for every date up front so ListView positions equal dateList indexes; only loaded
        // slots get Date objects.
        date_data = new Date[dateListLength];
        Log.i("tag","dateList Total Length :" +date_data.length);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) mActivity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.show_datelist, container, false);

        //addData
        addData(rowBegin,rowEnd);
        Log.i("tag","rowReachNextInsert = "+rowReachNextInsert);
        rowInsertRecalculate();

        //addView process
        listView = (ListView) view.findViewById(R.id.listZone);
        // Single choice lets the checked row mark the shown result apart from the D-pad focus.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        DateAdapter adapter = new DateAdapter(mActivity, R.layout.daterow, date_data);
        listView.setAdapter(adapter);
        listView.setItemChecked(resultSelectedRow, true);
        listView.setSelectionFromTop(cacheFirstVisiblePosition, padding);

        scrollerUp = (ImageView)view.findViewById(R.id.dateScrollUp);
        scrollerDown = (ImageView)view.findViewById(R.id.dateScrollDown);

        // On a fresh start the list is at the top, so the up arrow is hidden and the down arrow
        // shows only with 9 or more rows.
        if (scrollerCache == false){
            scrollerUp.setVisibility(View.INVISIBLE);
            if (listView.getCount() >= 9) {
                scrollerDown.setVisibility(View.VISIBLE);
            } else {
                scrollerDown.setVisibility(View.INVISIBLE);
            }
        }else{
            scrollerUp.setVisibility(cacheScrollerUp);
            scrollerDown.setVisibility(cacheScrollerDown);
        }

        //action process
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A touch would check the tapped row, so it is unchecked and resultSelectedRow is
                // checked again.
                listView.setItemChecked(position, false);
                listView.setItemChecked(resultSelectedRow, true);
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, long l) {

                cacheFirstVisiblePosition =listView.getFirstVisiblePosition();

                // With 25 dates, focus on row 6 loads 10..19, moves the trigger to 16 and the
                // window to [20,25); focus on 16 then loads 20..24 and leaves rowBegin equal to
                // rowEnd, which stops further loads.
                if(position>=rowReachNextInsert && rowBegin!=rowEnd) {

                    Log.i("tag","Position "+position+" >= rowReachNextInsert "+rowReachNextInsert);
                    addData(rowBegin, rowEnd);
                    rowUpdateNextInsert();
                    rowInsertRecalculate();

                }else{
                    Log.i("tag","Position "+position);
                }

                int lastPosition  = listView.getCount()-1;

                // The up arrow appears from row 8 and hides only at row 0; the down arrow appears
                // 8 or more rows before the last and hides only on the last row; rows in between
                // keep the current state.
                if(position>=8){
                    setScrollVisibility(scrollerUp, true);
                }else if(position==0) {
                    setScrollVisibility(scrollerUp, false);
                }
                if(position<=(lastPosition-8)){
                    setScrollVisibility(scrollerDown, true);
                }else if(position == lastPosition){
                    setScrollVisibility(scrollerDown, false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.i("tag", ">>>>>>>>>>>>>>>> nothing selected");
            }
        });

        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                // For the D-pad keys the method returns false, so the ListView still moves the
                // focus and the handler only swaps the arrow image.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    switch(i){

                        case KeyEvent.KEYCODE_DPAD_UP:
                            moveUp();
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            moveDown();
                            break;
                        // No break: center falls through to the Enter handling.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            //Enter Selected button push
                        case KeyEvent.KEYCODE_ENTER:
                            // Send Event to GA
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.eventCategory)) //The category (required)
                                    .setAction(getString(R.string.eventActionResult)) //The action (required)
                                    .build());

                            // Enter on the row already shown only sends the analytics event.
                            if (resultSelectedRow != listView.getSelectedItemPosition()) {
                                // The request is made first, then the check mark moves; the new
                                // row becomes resultSelectedRow even if callResultAsync hit a
                                // JSONException and sent nothing.
                                callResultAsync(listView.getSelectedItemPosition());
                                listView.setItemChecked(resultSelectedRow, false);
                                resultSelectedRow = listView.getSelectedItemPosition();
                                listView.setItemChecked(resultSelectedRow, true);
                            }
                            break;
                        // The page keys move one row, as the D-pad does; the ListView's own page
                        // jump would draw rows that addData has not loaded yet.
                        case KeyEvent.KEYCODE_PAGE_UP:
                            moveUp();
                            listView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, keyEvent);
                            return true;
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            moveDown();
                            listView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, keyEvent);
                            return true;
                        default:
                    }
                }
                // Any key release, including the page keys, puts both arrows back to their default
                // images.
                if(keyEvent.getAction() == KeyEvent.ACTION_UP){
                    resetScrollDefault();
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.i("tag","ResultDateFragment Pause - Save !!!");
        SharedPreferences prefs = mActivity.getSharedPreferences("fragmentCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Log.i("tag","resultSelectedRow : "+resultSelectedRow);
        editor.putInt("resultSelectedRow", resultSelectedRow);

        Log.i("tag","cacheFirstVisiblePosition : "+cacheFirstVisiblePosition);
        editor.putInt("cacheFirstVisiblePosition", cacheFirstVisiblePosition);

        Log.i("tag","rowBegin : "+0);
        editor.putInt("rowBegin", 0);

        int rowEndValue;
        // rowEnd points past the loaded rows, so the last window size is subtracted: with 25
        // dates, one load gives 20-10=10, two loads give 25-5=20, and once all are loaded the part
        // size is 0 and 25 is kept.
        if (rowEndPartRecalculatePerTime == Integer.MIN_VALUE) {
            rowEndValue = rowEnd - rowRecalculatePerTime;
            Log.i("tag","rowEndPartRecalculatePerTime "+rowRecalculatePerTime+" rowEndValue : "+rowEndValue);
        }else{
            rowEndValue = rowEnd - rowEndPartRecalculatePerTime;
            Log.i("tag","rowEndPartRecalculatePerTime "+rowEndPartRecalculatePerTime+" rowEndValue : "+rowEndValue);
        }
        editor.putInt("rowEnd", rowEndValue);

        Log.i("tag","rowReachNextInsert : "+rowReachNextInsert);
        editor.putInt("rowReachNextInsert",rowReachNextInsert);

        // Stored as View visibility constants and handed back to setVisibility on restore.
        editor.putInt("resultScrollerUp", scrollerUp.getVisibility());
        editor.putInt("resultScrollerDown", scrollerDown.getVisibility());

        editor.apply();
    }

    /**
     * The parameters shadow the fields; each "date" is converted with convertDateString mode 0. A
     * missing index or key throws and ends the loop, so with nine dates addData(0,10) fills 0..8
     * and stops at index 9.
     */
    public void addData(int rowBegin,int rowEnd) {

        String dateTemp;
        MainActivity mainActivity = ((MainActivity) getActivity());

        for(int i=rowBegin;i<rowEnd;i++) {
            try {
                dateTemp = dateList.getJSONObject(i).getString("date");
                dateTemp = mainActivity.convertDateString(dateTemp,0);
                date_data[i] = new Date(dateTemp);
                Log.i("tag","date_data "+i+" : "+date_data[i].dateString);
            }catch (JSONException e){
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Moves the window past the rows just loaded: a full step of rowRecalculatePerTime when it
     * fits, otherwise rowEnd is clamped to dateListLength and the shortened size is kept for
     * onPause.
     */
    public void rowInsertRecalculate(){
        rowBegin = rowEnd;
        if((rowEnd+rowRecalculatePerTime)<=dateListLength){
            rowEnd = rowEnd + rowRecalculatePerTime;
            rowNextInsert = true;
        }else{
            rowEndPartRecalculatePerTime = dateListLength - rowEnd;
            rowEnd = dateListLength;
        }

        Log.i("tag","rowInsertRecalculate : rowBegin = "+rowBegin+", rowEnd = "+rowEnd);
    }

    /**
     * Moves the trigger to insertGap rows before the end just loaded; it must run before
     * rowInsertRecalculate, which changes rowEnd.
     */
    public void rowUpdateNextInsert(){
        if(rowNextInsert){
            rowReachNextInsert = rowEnd-insertGap;
            rowNextInsert = false;
        }

        Log.i("tag","rowReachNextInsert = "+rowReachNextInsert);
    }

    /**
     * Shows the pressed arrow image while a key is down; resetScrollDefault restores it on
     * release, and nothing changes while the arrow view is unset.
     */
    public void moveUp(){
        if(scrollerUp!=null){
            scrollerUp.setBackgroundResource(R.drawable.scroll_up_press);
        }
    }
    public void moveDown(){
        if(scrollerDown!=null) {
            scrollerDown.setBackgroundResource(R.drawable.scroll_down_press);
        }
    }

    /**
     * Switches only between VISIBLE and INVISIBLE; a view in another state, such as GONE, is left
     * alone.
     */
    public void setScrollVisibility(ImageView imageObj, boolean visible){
        if(visible){
            if(imageObj.getVisibility()==View.INVISIBLE){imageObj.setVisibility(View.VISIBLE);}
        }else{
            if(imageObj.getVisibility()==View.VISIBLE){imageObj.setVisibility(View.INVISIBLE);}
        }
    }

    public void resetScrollDefault(){
        scrollerUp.setBackgroundResource(R.drawable.scroll_up_default);
        scrollerDown.setBackgroundResource(R.drawable.scroll_down_default);
    }

    /**
     * Fetches the result for dateList[selectedPosition] and passes the fragment tagged "Result" to
     * the task; the activity's shared task is cancelled first, so only the newest request keeps
     * running.
     */
    public void callResultAsync(int selectedPosition){
        try {
            JSONObject result = dateList.getJSONObject(selectedPosition);
            Log.i("tag", "callResultAsync date selected : " + result.getString("date"));

            JSONObject localURL = ((MainActivity)getActivity()).getLocalURL();
            ResultFragment resultPage = (ResultFragment) getFragmentManager().findFragmentByTag("Result");

            if(((MainActivity)getActivity()).async!=null){
                ((MainActivity)getActivity()).async.cancel(true);
            }

            // Row 0 on a live day uses the "jLive?" entry of the activity's URL object; any other
            // row asks the "jHistory" URL for its date through the d query parameter.
            if(selectedPosition==0 && ((MainActivity)getActivity()).getTodayIsLive()){
                String url = localURL.getString("jLive?");
                ((MainActivity) getActivity()).async = new AsyncTaskParseJson(((MainActivity) getActivity()), resultPage,"LiveResultSelected");
                ((MainActivity) getActivity()).async.execute(url);
            }else {
                String url = localURL.getString("jHistory") + "?d=" + result.getString("date");
                ((MainActivity) getActivity()).async = new AsyncTaskParseJson(((MainActivity) getActivity()), resultPage,"ResultSelected");
                ((MainActivity) getActivity()).async.execute(url);
            }

        }catch (JSONException e){
            // A missing date or URL key means no request is made.
            e.printStackTrace();
        }
    }
}
