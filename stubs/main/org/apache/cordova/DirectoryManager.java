/*
 * Stand-in for Cordova 2.x's org.apache.cordova.DirectoryManager: the temp directory only.
 */
package org.apache.cordova;

import android.content.Context;

import java.io.File;

public class DirectoryManager {

    /** The app's external cache directory where there is one, else its cache directory. */
    protected static String getTempDirectoryPath(Context ctx) {
        File dir = ctx.getExternalCacheDir();
        if (dir == null) {
            dir = ctx.getCacheDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
