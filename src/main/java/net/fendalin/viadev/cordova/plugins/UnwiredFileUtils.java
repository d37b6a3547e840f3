/*
 * File helpers for the plugin: path lookup delegated to Cordova's FileUtils, creating a named file
 * in the Cordova temp directory, and deleting or reading a file by its content or file URI. Both
 * URI helpers branch on the scheme, so any other scheme is ignored by deletion and yields null
 * from reading.
 */
package net.fendalin.viadev.cordova.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.FileUtils;
import org.apache.cordova.api.CordovaInterface;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;

public class UnwiredFileUtils extends FileUtils {
    public static final String IMAGE_JPEG = "image/jpeg";
    
    
    private static final String FILE_URL_SCHEME = "file";
    private static final String CONTENT_URI_SCHEME = "content";

    
    public static String getRealPathFromURI(Uri contentUri, CordovaInterface ctx) {
        return FileUtils.getRealPathFromURI(contentUri, ctx);
    }

    /**
     * Returns the file as is when it already exists; otherwise it creates missing parent
     * directories and an empty file, letting createNewFile's IOException through.
     */
    public static File getTempFile(Context context, String fileName) throws IOException {
        File photo = new File(UnwiredDirectoryManager.getTempDirectoryPath(context),
                fileName);
        if(!photo.exists()) {
            //this will also create the dirs in the path.
            photo.getParentFile().mkdirs();
            photo.createNewFile();
        }
        return photo;
    }
    
    public static void deleteFileByUri(Context context, Uri uri) {
        // Content URIs are removed through the ContentResolver; file URIs by deleting the path,
        // skipped when absent.
        if (CONTENT_URI_SCHEME.equals(uri.getScheme())) {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(uri,null,null);
        } else if (FILE_URL_SCHEME.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if(file.exists()) {
                file.delete();
            }
        }
        
    }
    
    // returns the contents of a content or file uri, or null
    public static ContentBody getFileContents(Context context, Uri uri) throws FileNotFoundException {
        if (CONTENT_URI_SCHEME.equals(uri.getScheme())) {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream imageStream = contentResolver.openInputStream(uri);
            String dataType = contentResolver.getType(uri);
            // The stream stays open for whoever consumes the body, and the part is named "file" in
            // this branch.
            return new InputStreamBody(imageStream, dataType, "file");
            
        } else if (FILE_URL_SCHEME.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if(file.exists()) {
                // File URIs are labelled image/jpeg whatever they hold and named after the file; a
                // missing file falls through to null.
                return new InputStreamBody(new FileInputStream(file), IMAGE_JPEG, file.getName());
            }
        } 
        return null;
    }
}
