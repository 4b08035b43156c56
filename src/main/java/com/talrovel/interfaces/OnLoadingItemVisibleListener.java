package com.talrovel.interfaces;

/**
 * Lets the list report that its loading row has come into view.
 */
public interface OnLoadingItemVisibleListener {

    /**
     * Called when the loading view is shown in the list.
     */
    void loadingViewShown();
}
