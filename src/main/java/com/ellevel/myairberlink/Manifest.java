/*
 * Declares the app's cloud-to-device messaging permission name as a constant.
 */
package com.ellevel.myairberlink;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ellevel.myairberlink.gcm.permission.C2D_MESSAGE";
    }
}
