/*
 * EditText subclass that adds no behavior of its own, and its three constructors forward straight
 * to EditText.
 */
package com.talrovel.z.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }


    /**
     * Used when the view is inflated from layout XML.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
