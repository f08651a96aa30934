/*
 * Picks a random map marker drawable from the markers array resource, falling back to the purple
 * marker without a context.
 */
package com.prirerix.mtl375.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.prirerix.mtl375.R;

import java.util.Random;

public class MLUtils {
    static public int randomMarker(Context context){
        int markerId = R.drawable.v_purple;

        if(context == null){
            return markerId;
        }

        TypedArray imgs = context.getResources().obtainTypedArray(R.array.markers);
        Random rand = new Random();
        // nextInt throws on an empty array.
        int rndInt = rand.nextInt(imgs.length());
        markerId = imgs.getResourceId(rndInt, 0);
        imgs.recycle();

        return markerId;
    }
}
