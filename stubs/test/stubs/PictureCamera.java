/*
 * Stand-in for a device's camera under Robolectric, whose own takePicture hands the JPEG callback
 * an empty array: this one hands it a real JPEG of the set picture size, with the EXIF tags that a
 * camera writes (make and model). Registered in robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {

    @RealObject
    private Camera realCamera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // Unlike Android, shutter and raw never run, jpeg runs at once, and a null jpeg throws.
        try {
            jpeg.onPictureTaken(picture(), realCamera);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] picture() throws IOException {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        File file = File.createTempFile("picture", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Stand-in");
        exif.setAttribute(ExifInterface.TAG_MODEL, "PictureCamera");
        exif.saveAttributes();
        byte[] picture = Files.readAllBytes(file.toPath());
        file.delete();
        return picture;
    }
}
