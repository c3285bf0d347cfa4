/*
 * Fragment that inflates the fragment_main_container layout, passing false for attachToRoot
 * because the framework adds the view to the container itself.
 */
package com.belnomex.live4dtv.Main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnomex.live4dtv.R;

public class MainActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_container, container, false);
    }
}
