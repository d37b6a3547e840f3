/*
 * Stand-in for Cordova 2.x's org.apache.cordova.FileUtils: the path behind a Uri and a file's
 * MIME type.
 */
package org.apache.cordova;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.apache.cordova.api.CordovaInterface;

public class FileUtils {

    /** A file Uri's path; a content Uri's file from MediaStore's _data column. */
    protected static String getRealPathFromURI(Uri contentUri, CordovaInterface cordova) {
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        Cursor cursor = cordova.getActivity().getContentResolver().query(contentUri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public static String getMimeType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
