/*
 * Holds ten string resource ids as public static int fields; they are not final, so any code can
 * reassign them at runtime.
 */
package com.alretix.app;

/// String resource ids for the screens MainActivity builds in code.
public abstract class StringIds {
    public static int blockMessage = 2131624029;
    public static int blockButtonLabel = 2131624030;
    public static int blockTitle = 2131624031;
    public static int rendererGoneMessage = 2131624070;
    public static int rendererGoneButtonLabel = 2131624071;
    public static int rendererGoneTitle = 2131624072;
    /**
     * The four old-WebView ids run consecutively from message to update label.
     */
    public static int oldWebViewMessage = 2131624076;
    public static int oldWebViewDismissLabel = 2131624077;
    public static int oldWebViewTitle = 2131624078;
    public static int oldWebViewUpdateLabel = 2131624079;
}
