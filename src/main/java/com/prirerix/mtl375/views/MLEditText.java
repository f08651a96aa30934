/*
 * Compat edit text that shows its input in the font named by the font_maax_medium string resource,
 * applied by init after the superclass constructor finishes.
 */
package com.prirerix.mtl375.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.prirerix.mtl375.R;

public class MLEditText extends AppCompatEditText {

    public MLEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MLEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public MLEditText(Context context){
        super(context);
        init();
    }

    private void init() {
        // Skipped in the layout editor preview, where isInEditMode is true, so the view still
        // renders there with its default typeface.
        if(getContext() != null && !isInEditMode()){
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_maax_medium));
            setTypeface(tf);
        }
    }
}
