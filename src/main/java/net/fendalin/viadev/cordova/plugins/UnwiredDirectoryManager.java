/*
 * Republishes Cordova's temporary directory lookup as a static method in this package, delegating
 * unchanged.
 */
package net.fendalin.viadev.cordova.plugins;

import android.content.Context;

import org.apache.cordova.DirectoryManager;

public class UnwiredDirectoryManager extends DirectoryManager {

    public static String getTempDirectoryPath(Context ctx) {
        return DirectoryManager.getTempDirectoryPath(ctx);
    }

}
