/*
 * Turns an Analysis array into list rows of two kinds. getItemViewType sorts each row by whether
 * its indicator is null. getView inflates the matching layout only when no recycled row is given,
 * and keeps the row's two TextViews in an AnalysisHolder stored as the row's tag. Because
 * getViewTypeCount reports two types, a recycled row always has the layout of the position's type.
 */
package com.belnomex.live4dtv.PageAnalysis;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnomex.live4dtv.R;

/**
 * Rows with an indicator use layoutResourceIdA (indicator and text), the others layoutResourceIdB
 * (text only).
 */
public class AnalysisAdapter extends ArrayAdapter<Analysis> {

    Context context;
    int layoutResourceIdA, layoutResourceIdB;
    /**
     * This is the same array passed to the superclass. getItemViewType and getView index it
     * directly, so every position must lie within it.
     */
    Analysis[] data = null;

    public AnalysisAdapter(Context context, int layoutResourceIdA, int layoutResourceIdB, Analysis[] data) {
        super(context, layoutResourceIdA, data);
        this.context = context;
        this.layoutResourceIdA = layoutResourceIdA;
        this.layoutResourceIdB = layoutResourceIdB;
        this.data = data;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a null indicator picks layout B; an empty string still counts as an indicator and
        // gets layout A.
        return data[position].indicator != null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        AnalysisHolder holder = null;
        Analysis analysis = data[position];

        if (row == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(getItemViewType(position) == 0 ? layoutResourceIdA : layoutResourceIdB, parent, false);

            holder = new AnalysisHolder();
            holder.txtIndicator = (TextView) row.findViewById(R.id.txtIndicator);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtAnalysis);

            row.setTag(holder);
        } else {
            holder = (AnalysisHolder) row.getTag();
        }

        // Layout B may lack txtIndicator, in which case findViewById stored null in the holder.
        if (holder.txtIndicator != null) {
            holder.txtIndicator.setText(analysis.indicator);
        }
        holder.txtTitle.setText(analysis.analysisString);

        return row;
    }

    static class AnalysisHolder {
        TextView txtIndicator;
        TextView txtTitle;
    }
}
