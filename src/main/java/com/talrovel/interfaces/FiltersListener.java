/*
 * Callbacks from a filter UI: closed without a result, or submitted with the chosen FilterItem.
 */
package com.talrovel.interfaces;

import com.talrovel.models.FilterItem;

public interface FiltersListener {

    void onFilterClose();

    void onFilterSubmit(FilterItem item);
}
