/*
 * TextView that, when created from XML, reads a font name from its CustomFontTextView attributes
 * and loads the matching .otf file from the app's assets, while the single-argument constructor
 * keeps the default typeface.
 */
package com.talrovel.z.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrovel.R;

public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray ta = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        // Index 0 is the first attribute in the styleable, and if the attribute is absent the
        // result is null.
        String customFont = ta.getString(0);
        setCustomFont(ctx, customFont);
        // recycle() releases the TypedArray and must come after the value has been read.
        ta.recycle();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    public boolean setCustomFont(Context context, String asset) {
        if (asset == null)
            return false;

        Typeface tf = null;
        try {
            // A name of Bold loads fonts/Bold.otf, and a missing file throws, so the method
            // returns false with the typeface unchanged.
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset + ".otf");
            setTypeface(tf);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
