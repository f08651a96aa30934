/*
 * Compat button whose typeface comes from the asset path in the font_maax_bold string resource.
 * Each constructor calls the superclass first and then init, so this font overrides any typeface
 * set by XML attributes or style.
 */
package com.prirerix.mtl375.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.prirerix.mtl375.R;

public class MLBoldButton extends AppCompatButton {
    public MLBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MLBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MLBoldButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (getContext() != null) {

            // Reads the font from assets anew for every button instance.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getResources().getString(R.string.font_maax_bold));
            setTypeface(myTypeface);
        }
    }
}
