/*
 * Compat button given the font named by the font_maax_bold string resource, the same asset
 * MLBoldButton loads. Init runs after superclass construction, so the typeface overrides any XML
 * setting.
 */
package com.prirerix.mtl375.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.prirerix.mtl375.R;

public class MaaxBoldButton extends AppCompatButton {
    public MaaxBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MaaxBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaaxBoldButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // The null check wraps the whole load, so without a context the button keeps its default
        // typeface.
        if (getContext() != null) {

            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getResources().getString(R.string.font_maax_bold));
            setTypeface(myTypeface);
        }
    }
}
