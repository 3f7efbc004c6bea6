/*
 * Sets the cutout mode field on given window layout parameters.
 */
package com.alretix.app;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {

  public static void applyCutoutMode(WindowManager.LayoutParams lp, int mode) {
    lp.layoutInDisplayCutoutMode = mode;
  }
}
