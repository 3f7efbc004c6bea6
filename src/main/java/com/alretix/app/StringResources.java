/*
 * Holds resource ids, as plain ints, for the titles, messages and button labels of MainActivity's
 * block, renderer-loss and old-WebView screens.
 */
package com.alretix.app;

public abstract class StringResources {

  public static int blockedMessage = 2131623991;

  public static int blockedButton = 2131623992;

  public static int blockedTitle = 2131623993;

  public static int rendererGoneMessage = 2131623996;

  public static int rendererGoneButton = 2131623997;

  public static int rendererGoneTitle = 2131623998;

  public static int oldWebViewMessage = 2131624002;

  public static int oldWebViewDismissButton = 2131624003;

  public static int oldWebViewTitle = 2131624004;

  public static int oldWebViewUpdateButton = 2131624005;
}
