/*
 * Stand-in for the phone's MediaStore images provider, which Robolectric lacks: an insert gives a
 * content Uri backed by a new file, a query gives its _data path, and streams open that file.
 * Images.getBitmap decodes the image as a device does (Robolectric's answers a blank 100x100);
 * it is registered in robolectric.properties.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MediaStoreProvider extends ContentProvider {

    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(getContext().getExternalFilesDir("Pictures"), "IMG_" + (files.size() + 1) + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new UnsupportedOperationException(e);
        }
        files.add(file);
        return ContentUris.withAppendedId(uri, files.size());
    }

    private File file(Uri uri) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > files.size() || !files.get(id - 1).exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return files.get(id - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Projection, selection and sort order are ignored, so the cursor always has just the
        // _data column, unlike Android's MediaStore, which gives the columns asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        try {
            cursor.addRow(new Object[] { file(uri).getPath() });
        } catch (FileNotFoundException e) {
            // no row
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return file(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The values are ignored and no row is reported as changed, whereas Android's MediaStore
        // writes the given columns.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Implements(MediaStore.Images.Media.class)
    public static class Images {

        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            InputStream input = cr.openInputStream(url);
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        }
    }
}
