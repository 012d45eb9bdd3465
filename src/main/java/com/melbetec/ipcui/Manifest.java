/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.melbetec.ipcui;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.melbetec.ipcui.permission.JPUSH_MESSAGE";
    }
}
