/*
 * Shows the analysis results that MainActivity holds, or a message when there are none. Each group
 * in the JSON array has an indicator "i" and an "r" array of entries, each with a date "d" and a
 * zone code "z". printAnalysis flattens these into one row per entry and gives the rows to
 * AnalysisAdapter along with two row layouts. It also sets the starting state of the scroll arrows
 * that AnalysisInsertFragment later toggles.
 */
package com.belnomex.live4dtv.PageAnalysis;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.live4dtv.Main.MainActivity;
import com.belnomex.live4dtv.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisSearchListFragment extends Fragment{

    View view;

    protected Activity mActivity;
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.show_analysis_list, container, false);

        JSONArray mAnalysisJson = ((MainActivity) getActivity()).getAnalysisSearchList();
        TextView analysisMsg = (TextView)view.findViewById(R.id.analysisListMsg);
        ListView analysisList = (ListView)view.findViewById(R.id.analysisListZone);

        // A null list means no search result is held, so the message is shown and the list is
        // hidden.
        if(mAnalysisJson!=null) {
            analysisMsg.setVisibility(View.INVISIBLE);
            //Listview
            printAnalysis(mAnalysisJson);
        } else{
            analysisMsg.setVisibility(View.VISIBLE);
            analysisList.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public void printAnalysis(JSONArray json){
        Log.i("tag","Analysis printed !!!");
        //Values
        String[] prizeName = { mActivity.getString(R.string.firstPrize), mActivity.getString(R.string.secondPrize),
                mActivity.getString(R.string.thirdPrize), mActivity.getString(R.string.staterPrize),
                mActivity.getString(R.string.consoPrize) };
        // Matched by position with prizeName, so each zone code must be one of these five for
        // indexOf to find its prize name.
        String[] zoneCode = { "1", "2", "3", "S", "C" };

        ListView analysisList = (ListView)view.findViewById(R.id.analysisListZone);
        analysisList.setVisibility(View.VISIBLE);

        // The first pass only counts entries across all groups to size the row array; groups with
        // "r" arrays of 2 and 3 give 5 rows.
        int arrayValue = 0;

        try{
            for(int i=0; i<json.length(); i++){JSONObject jsonMulti= json.getJSONObject(i);
                JSONArray jsonInt = jsonMulti.getJSONArray("r");
                arrayValue += jsonInt.length();
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        Analysis LV_data[] = new Analysis[arrayValue];
        int j=0;

        try{
            for(int i=0; i<json.length(); i++) {
                JSONObject jsonMulti = json.getJSONObject(i);

                JSONArray jsonInt = jsonMulti.getJSONArray("r");

                // Reset for each group, so only the first entry of a group carries the indicator
                // and the rest get null. With "r" arrays of 2 and 3, rows 0 and 2 have indicators.
                boolean f = true;
                for (int k = 0; k < jsonInt.length(); k++) {
                    JSONObject jsonSingle = jsonInt.getJSONObject(k);

                    String indicator = jsonMulti.getString("i");
                    String date = jsonSingle.getString("d");
                    String zone = jsonSingle.getString("z");
                    int number = Arrays.asList(zoneCode).indexOf(zone);

                    // Row text is the converted date followed by " - " and the prize name for the
                    // entry's zone.
                    date = ((MainActivity) getActivity()).convertDateString(date,1)+" - "+prizeName[number];

                    if(f) {
                        LV_data[j] = new Analysis(indicator, date);

                    } else{
                        LV_data[j] = new Analysis(null, date);
                    }
                    f=false;

                    j++;
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        //send values to ListAdapter
        AnalysisAdapter LV_adapter= new AnalysisAdapter(mActivity, R.layout.analysisrow_a,R.layout.analysisrow_b,LV_data);

        analysisList.setAdapter(LV_adapter);

        ImageView scrollUp = (ImageView)view.findViewById(R.id.analysisScrollUp);
        ImageView scrollDown = (ImageView)view.findViewById(R.id.analysisScrollDown);

        // A new list starts at the top, so the up arrow is hidden; the down arrow appears only
        // when the list has 8 or more rows.
        scrollUp.setVisibility(View.INVISIBLE);
        if(analysisList.getCount()>=8){
            scrollDown.setVisibility(View.VISIBLE);
        } else{
            scrollDown.setVisibility(View.INVISIBLE);
        }
    }
}
