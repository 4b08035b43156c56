/*
 * Labels menu buttons: each constant carries a type code, 0 to 5 in declaration order, and a
 * string resource id.
 */
package com.talrovel.enums;

import android.content.Context;

import com.talrovel.R;

public enum MenuButtonType {
    TYPE_ALL(0, R.string.button_searchname_all),
    TYPE_PICTURES(1, R.string.button_searchname_pictures),
    TYPE_VIDEOS(2, R.string.button_searchname_videos),
    TYPE_MUSIC(3, R.string.button_searchname_music),
    TYPE_DOCUMENTS(4, R.string.button_searchname_documents),
    TYPE_IN_PROGRESS(5, R.string.button_searchname_inprogress);

    private final int mName;
    private final int mType;

    MenuButtonType(int type, int nameId) {
        this.mType = type;
        this.mName = nameId;
    }

    /**
     * Needs a Context because only the resource id is stored; the text comes from the resources of
     * the given Context.
     */
    public String getName(Context context) {
        return context.getResources().getString(mName);
    }

    public int getType() {
        return mType;
    }
}
