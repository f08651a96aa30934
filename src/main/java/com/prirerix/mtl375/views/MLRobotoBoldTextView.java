/*
 * Compat text view using the font named by the font_roboto_bold string resource. Init loads it
 * from the app's assets once the superclass has applied the layout attributes, so it wins over any
 * XML typeface.
 */
package com.prirerix.mtl375.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.prirerix.mtl375.R;

public class MLRobotoBoldTextView extends AppCompatTextView {
    public MLRobotoBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MLRobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MLRobotoBoldTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (getContext() != null) {
            // getString returns the asset path; a path with no matching asset makes
            // createFromAsset throw.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(),
                    getContext().getResources().getString(R.string.font_roboto_bold));
            setTypeface(myTypeface);
        }
    }
}
