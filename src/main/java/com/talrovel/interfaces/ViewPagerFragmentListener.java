/*
 * Pair of callbacks for a view pager being hidden or becoming visible.
 */
package com.talrovel.interfaces;

public interface ViewPagerFragmentListener {

    void onViewPagerHidden();

    void onViewPagerVisible();
}
