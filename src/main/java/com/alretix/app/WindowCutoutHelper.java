/*
 * Copies the given cutout mode into window layout parameters unchanged.
 */
package com.alretix.app;

import android.view.WindowManager;

public abstract class WindowCutoutHelper {
    public static void setCutoutMode(
            WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
