/*
 * Compat radio button whose label uses the font named by the font_roboto_regular string resource,
 * set by init after the superclass constructor applies attributes and style.
 */
package com.prirerix.mtl375.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.prirerix.mtl375.R;

public class RobotoRegularRadioButton extends AppCompatRadioButton {

    public RobotoRegularRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RobotoRegularRadioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public RobotoRegularRadioButton(Context context){
        super(context);
        init();
    }

    private void init() {
        if(getContext() != null) {
            // Context.getString resolves the same resource the other views read through
            // getResources; a missing asset makes createFromAsset throw.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.font_roboto_regular));
            setTypeface(tf);
        }
    }
}
