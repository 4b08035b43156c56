/*
 * Pairs each filter constant with a numeric type code and a string resource id, and resolves the
 * label through a Context when it is asked for.
 */
package com.talrovel.enums;

import android.content.Context;

import com.talrovel.R;

public enum FiltersType {
    TYPE_ALL(0, R.string.button_searchname_all),
    TYPE_PICTURES(1, R.string.button_searchname_pictures),
    TYPE_VIDEOS(2, R.string.button_searchname_videos),
    TYPE_MUSIC(3, R.string.button_searchname_music),
    TYPE_DOCUMENTS(4, R.string.button_searchname_documents),
    TYPE_IN_PROGRESS(5, R.string.button_searchname_inprogress),
    /**
     * Reports type 5 like TYPE_IN_PROGRESS, so getType alone does not distinguish the two.
     */
    TYPE_EXTENSION(5, R.string.dialog_filters_extension);

    private final int mName;
    private final int mType;

    FiltersType(int type, int nameId) {
        this.mType = type;
        this.mName = nameId;
    }

    public String getName(Context context) {
        return context.getResources().getString(mName);
    }

    public int getType() {
        return mType;
    }
}
