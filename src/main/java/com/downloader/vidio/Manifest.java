/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.downloader.vidio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.downloader.vidio.permission.C2D_MESSAGE";
    }
}
