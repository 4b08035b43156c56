/*
 * Supplies two fixed pager pages, received and sent messages. Their views already exist inside the
 * container and are found by id rather than inflated. Page titles come from string resources read
 * through the Application instance.
 */
package com.talrovel.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.talrovel.Application;
import com.talrovel.R;

/**
 *  Adapter for the ViewPager used to show inbox and outbox Private messages.
 */
public class PrvMessagesTabAdapter extends PagerAdapter {

    private static final int TABS_COUNT = 2;

    @Override
    public int getCount() {
        return TABS_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so a page matches its key by identity.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Position 1 is the sent tab, and any other position shows the received title.
        switch (position) {
            case 1:
                return Application.getInstance().getString(R.string.prv_messages_sent);
            case 0:
                return Application.getInstance().getString(R.string.prv_messages_received);
            default:
                return Application.getInstance().getString(R.string.prv_messages_received);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        // Position 0 finds ll_inbox_tab and position 1 finds ll_tab_sent. Any other position looks
        // up id 0.
        switch (position) {
            case 0:
                v = container.findViewById(R.id.ll_inbox_tab);
                break;
            case 1:
                v = container.findViewById(R.id.ll_tab_sent);
                break;
            default:
                v = container.findViewById(0);
                break;
        }
        return v;
    }

}
