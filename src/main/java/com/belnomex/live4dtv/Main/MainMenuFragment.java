/*
 * Keeps a four-box menu in step with the page in container_mainPage. onCreateView marks the box at
 * currentMenu as selected and gives each box a listener. selectMenu moves the highlight and
 * replaces the page fragment. It reads the view inflated in onCreateView, so it can only run after
 * that.
 */
package com.belnomex.live4dtv.Main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnomex.live4dtv.PageAnalysis.PageAnalysisFragment;
import com.belnomex.live4dtv.PageDream.PageDreamFragment;
import com.belnomex.live4dtv.PageMoneyBox.PageMoneyBoxFragment;
import com.belnomex.live4dtv.PageResult.PageResultFragment;
import com.belnomex.live4dtv.R;

/**
 * The menu: menuBox1..menuBox4 show the Results, Money Box, Analysis and Dream pages in
 * container_mainPage. A box is chosen by click, DPAD_CENTER or ENTER; the current one is shown
 * selected.
 */
public class MainMenuFragment extends Fragment {

    /**
     * Index into menuBox of the highlighted box. It starts at 0, which is the Results page built
     * by selectMenu's default case.
     */
    int currentMenu = 0;
    /**
     * The order matters: index i here is the case number in selectMenu's switch, so index 1
     * (menuBox2) opens the Money Box page.
     */
    int[] menuBox = {R.id.menuBox1, R.id.menuBox2, R.id.menuBox3, R.id.menuBox4};
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        for (int i = 0; i < menuBox.length; i++) {
            // The index is copied to a final local so that each anonymous listener keeps its own
            // index, not the loop variable.
            final int menu = i;
            View box = view.findViewById(menuBox[i]);
            // If this same instance inflates its view again, the highlight follows the remembered
            // currentMenu and does not reset to Results.
            box.setSelected(i == currentMenu);
            // A clickable view turns DPAD_CENTER and ENTER into a click.
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMenu(menu);
                }
            });
        }
        return view;
    }

    public void selectMenu(int menu) {
        // Choosing the box already shown does nothing, so the page fragment and its state are not
        // rebuilt.
        if (menu == currentMenu) {
            return;
        }
        // The old box is deselected by its index before currentMenu is overwritten; after the
        // overwrite it could no longer be found.
        view.findViewById(menuBox[currentMenu]).setSelected(false);
        view.findViewById(menuBox[menu]).setSelected(true);
        currentMenu = menu;

        Fragment page;
        String tag;
        switch (menu) {
            case 1:
                page = new PageMoneyBoxFragment();
                tag = "PageMoneyBox";
                break;
            case 2:
                page = new PageAnalysisFragment();
                tag = "PageAnalysis";
                break;
            case 3:
                page = new PageDreamFragment();
                tag = "PageDream";
                break;
            // Any index other than 1 to 3, including 0, opens the Results page.
            default:
                page = new PageResultFragment();
                tag = "PageResult";
        }
        // replace removes the previous page fragment from the container. commit is asynchronous,
        // so the new page appears only once the main looper runs the transaction.
        getFragmentManager().beginTransaction().replace(R.id.container_mainPage, page, tag).commit();
    }

    /**
     * Returns the index last chosen, from 0 to 3.
     */
    public int returnCurrentMenu() {
        return currentMenu;
    }
}
