package com.prirerix.mtl375.views;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

/**
 * Small view utilities shared by the challenge fragments.
 */
public class ViewHelper {

    /**
     * Writes the visibility only when it differs, so repeated calls do not disturb the view.
     */
    public static void expandSection(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void collapseSection(View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the progress ring's animation after delay milliseconds, on the main thread whatever
     * thread calls it.
     */
    public static void startAnimationThreadStuff(long delay, final CircularProgressView progressView) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.startAnimation();
            }
        }, delay);
    }
}
