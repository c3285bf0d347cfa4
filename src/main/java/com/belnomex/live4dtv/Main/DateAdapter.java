/*
 * Binds an array of Date objects to list rows, putting each dateString into the row's txtDate
 * view. It uses the view-holder pattern: a new row is inflated and tagged with a holder that
 * caches the TextView, and a recycled row reuses its tag, so findViewById runs once per row view.
 */
package com.belnomex.live4dtv.Main;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnomex.live4dtv.R;

public class DateAdapter extends ArrayAdapter<Date> {

    int layoutResourceId;
    Context context;
    Date[] data = null;

    public DateAdapter(Context context, int layoutResourceId, Date[] data) {
	    super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View row = convertView;
    	DateHolder holder = null;
    	
    	if(row == null) {
            // The context is cast to Activity to get its inflater, so the adapter has to be built
            // with an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new DateHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtDate);
            
            row.setTag(holder);
    	} else {
            holder = (DateHolder)row.getTag();
    	}
    	
    	// position indexes the same array that was handed to the superclass.
    	Date dateObject = data[position];
        holder.txtTitle.setText(dateObject.dateString);
    	
    	return row;
    }

    static class DateHolder {
        TextView txtTitle;
    }
}
