/*
 * Keeps the current view's id and name in volatile statics, so a write on any thread is seen by
 * readers on others.
 */
package com.tordenix.rum.android.sdk.view;

/** The view on screen now; every event carries it. */
public class ViewInfo {
    public static volatile String viewId;
    public static volatile String viewName;

    public static String getViewId() {
        return viewId;
    }

    public static String getViewName() {
        return viewName;
    }
}
