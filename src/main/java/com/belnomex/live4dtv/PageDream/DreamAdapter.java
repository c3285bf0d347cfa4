package com.belnomex.live4dtv.PageDream;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnomex.live4dtv.R;

/**
 * List adapter for dream results that reuses recycled rows through a DreamHolder kept as the row
 * tag.
 */
public class DreamAdapter extends ArrayAdapter<Dream> {
		Context context;
		int layoutResourceId;
		Dream data[] = null;
		public DreamAdapter(Context context, int layoutResourceId, Dream[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			DreamHolder holder = null;
			if(row == null) {
				// The context must be an Activity, or this cast throws.
				Activity activityDream = (Activity) context;
				LayoutInflater inflater = activityDream.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				
				holder = new DreamHolder();
				holder.txtTitle = (TextView)row.findViewById(R.id.txtDream);
				row.setTag(holder);
			}
			else {
				holder = (DreamHolder)row.getTag();
			}
			// Every entry in data must be non-null, or reading dreamString throws.
			Dream dream = data[position];
			holder.txtTitle.setText(dream.dreamString);
			
			return row;
		}
		//Row view holder, kept as the view tag for reuse
		static class DreamHolder {
			TextView txtTitle;
		}
    }
