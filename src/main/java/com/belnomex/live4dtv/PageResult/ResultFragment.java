/*
 * Displays one draw result: a date header plus number fields whose TextView ids are looked up by
 * the names in idPosition. A result is printed only when its date equals the date on the selected
 * row of the date list, so a response for a row the user has left is dropped. On attach the cached
 * result is printed, or MainActivity.callResultDate is called when it is for another date.
 * printResult takes the selected row from the fragment tagged "ResultDate", and resultRefreshCall
 * re-requests the live result every 1.2 seconds until onPause cancels its timer.
 */
package com.belnomex.live4dtv.PageResult;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnomex.live4dtv.Main.AsyncTaskParseJson;
import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFragment extends Fragment {

    CountDownTimer resultLiveTimer;
    protected Activity mActivity;
    JSONObject result = null;
    JSONArray dateList = null;
    int resultSelectedRow = 0;
    /**
     * Resource id names for the 23 number fields; print writes the i-th entry of the result's "n"
     * array into the field named by the i-th name.
     */
    String[] idPosition = {"T1","T2","T3","S0","S1","S2","S3","S4","S5","S6","S7","S8","S9","C0","C1","C2","C3","C4","C5","C6","C7","C8","C9"};

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;

        //get Local Result Date list
        result = ((MainActivity)getActivity()).getSelectedResult();
        dateList = ((MainActivity)getActivity()).getLocalResultDateList();

        SharedPreferences prefs = mActivity.getSharedPreferences("fragmentCache", Context.MODE_PRIVATE);

        //resultSelectedRow
        if(prefs.getInt("resultSelectedRow",-1) != (-1)){
            resultSelectedRow = prefs.getInt("resultSelectedRow",-1);
        }else if(((MainActivity)getActivity()).getTodayIsLive()){
            resultSelectedRow = ((MainActivity)getActivity()).getLiveSelectedRow();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // A cached result for another date is not printed; the activity is asked to load the
        // selected row instead.
        if(!checkSelectedRowAndResultDisplay( resultSelectedRow, result, dateList)){
            ((MainActivity) getActivity()).callResultDate(resultSelectedRow);
        }else{
            print(result);
        }
    }

    public View onCreateView(LayoutInflater inflater , ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.show_result, container, false);

        //dateBG Handle
        final FrameLayout dateBG = (FrameLayout)view.findViewById(R.id.resultDateHeader);
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Vertical gradient over the header height: greys at the top turn almost black
                // between 49% and 53% and end in black, with six colours for six stops.
                LinearGradient linearGradient = new LinearGradient(0,0,0,dateBG.getHeight(),new int[]{
                        Color.parseColor("#323232"),Color.parseColor("#474848"),Color.parseColor("#313131"),Color.parseColor("#0c0d0d"),Color.parseColor("#0b0b0c"),Color.parseColor("#000000")
                },
                        new float[]{0,0.02F,0.49F,0.53F,0.98F,1},
                        Shader.TileMode.REPEAT);
                return linearGradient;
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        dateBG.setBackground(p);
        return view;
    }

    public void onPause(){
        super.onPause();
        // Stops the repeating live refresh while the page is not in front.
        if(resultLiveTimer!=null){
            resultLiveTimer.cancel();
        }
    }

    public void printResult(JSONObject result){

        ResultDateFragment dateFragment = (ResultDateFragment) getFragmentManager().findFragmentByTag("ResultDate");
        // Uses the date fragment's selection, because this fragment's own resultSelectedRow is set
        // only on attach.
        int selectRow = dateFragment.resultSelectedRow;
        if (checkSelectedRowAndResultDisplay(selectRow, result, dateList)) {
            print(result);
        } else {
            Log.i("tag", "print result not match with date selected !!!");
        }
    }

    public void printBlank(String date){
        Log.i("tag","Blank Result printed !!!");
        TextView dateOnTextView = (TextView)mActivity.findViewById(R.id.resultDateString);
        dateOnTextView.setText(((MainActivity) getActivity()).convertDateString(date,1));

        // Empties every field listed in idPosition, leaving only the date header.
        for(int i =0;i<idPosition.length;i++){
            int resID = getResources().getIdentifier(idPosition[i] , "id" , mActivity.getPackageName());
            TextView textView = (TextView)mActivity.findViewById(resID);
            textView.setText("");
        }
    }

    public void print(JSONObject data){

        Log.i("tag","Result printed !!!");

        String date;
        String n;

        try {
            date = data.getString("date");
            TextView dateOnTextView = (TextView)mActivity.findViewById(R.id.resultDateString);
            dateOnTextView.setText(((MainActivity) getActivity()).convertDateString(date,1));

                JSONArray array = data.getJSONArray("n");
                // Fields past the end of the array keep their earlier text.
                for(int i =0;i<array.length();i++){
                    n = array.getJSONObject(i).getString("i");
                    int resID = getResources().getIdentifier(idPosition[i] , "id" , mActivity.getPackageName());
                    TextView textView = (TextView)mActivity.findViewById(resID);
                    textView.setText(n);
                }

        } catch(JSONException e){
            // A missing key stops the loop, and fields already written keep their new text.
            e.printStackTrace();
        }
    }

    /**
     * True only when both dates are equal strings; a row outside dateList or a missing "date" key
     * gives false.
     */
    public boolean checkSelectedRowAndResultDisplay(int selectedRow,JSONObject result,JSONArray dateList){
        try{
            if(Objects.equals(dateList.getJSONObject(selectedRow).getString("date"), result.getString("date"))){
                return true;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    public void resultRefreshCall(){

        // Runs 1200 ms with 500 ms ticks; the ticks only log the whole seconds left, and onFinish
        // does the work.
        resultLiveTimer = new CountDownTimer(1200, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("tag", "Countdown remaining : " + millisUntilFinished / 1000);
            }
            @Override
            public void onFinish() {
                try {
                    JSONObject localURL = ((MainActivity) getActivity()).getLocalURL();
                    String jLive_refresh = localURL.getString("jLive?");
                    Log.i("tag", "jLive_refresh : " + jLive_refresh);

                    ResultFragment resultPage = (ResultFragment) getFragmentManager().findFragmentByTag("Result");

                    // Any request still running is cancelled before the activity's shared task is
                    // replaced.
                    if(((MainActivity)getActivity()).async!=null){
                        ((MainActivity)getActivity()).async.cancel(true);
                    }

                    ((MainActivity) getActivity()).async = new AsyncTaskParseJson(((MainActivity) getActivity()), resultPage, "InitialLiveResult");
                    ((MainActivity) getActivity()).async.execute(jLive_refresh);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Restarts itself, even after a JSONException, so the live request repeats every
                // 1.2 s until onPause cancels the timer.
                this.start();
            }
        }.start();
    }
}
