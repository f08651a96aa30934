/*
 * Progress dialog whose only content is a progress bar with an accent-tinted indeterminate
 * drawable, built anew on each show. The user cannot cancel it, and hide() dismisses it rather
 * than only hiding its window.
 */
package com.prirerix.mtl375.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.prirerix.mtl375.R;

public class ProgressDialog extends Dialog {

    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context, R.style.ProgressBarStyle);
    }

    @Override
    public void show() {
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        // The tinted bar replaces the content on each show, so showing the same dialog again still
        // shows one bar.
        setContentView(progressBar, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);
        super.show();
    }

    @Override
    public void hide() {
        // Overrides Dialog.hide, so callers that hide this dialog remove it.
        setCancelable(false);
        dismiss();
    }
}
