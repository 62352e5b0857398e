/*
 * Stand-in for the lib_zxing QR-scan library's start-up call, which no registry serves.
 * It keeps the given context's display metrics, nothing more.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary {
    private static DisplayMetrics displayMetrics;

    public static void initDisplayOpinion(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }
}
