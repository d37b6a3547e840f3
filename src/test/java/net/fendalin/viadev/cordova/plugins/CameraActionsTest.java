/*
 * Tests the camera and file actions of the plug-in under Robolectric by calling them by name
 * through a Page with JSON argument text. page.call returns the immediate PluginResult. Capture
 * opens a screen, which the test gets from page.startedScreen, drives and hands back with
 * page.finished; the answer that follows is read from page.delivered in order. The file tests
 * check both file Uris and MediaStore content Uris.
 */
package net.fendalin.viadev.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import net.fendalin.viadev.R;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class CameraActionsTest {

    /**
     * JUnit creates a new instance for each test method, so no Page is carried from one test to
     * the next.
     */
    private final Page page = new Page();

    @Test
    public void captureImageSavesThePictureWithItsExifUnlessCancelled() throws Exception {
        PluginResult result = page.call("CaptureImage", "[{width: 640, height: 480}]");
        // Capture answers NO_RESULT at once and keeps the callback open, because the picture only
        // exists after the camera screen finishes.
        assertEquals(Status.NO_RESULT, result.getStatus());
        assertTrue(result.getKeepCallback());
        Activity camera = page.startedScreen();
        // Clicking the capture button has to finish the screen, as the next line checks, before
        // the result is handed back through page.finished.
        camera.findViewById(R.id.capture).performClick();
        assertTrue(camera.isFinishing());
        page.finished(camera);

        assertEquals(Status.OK, page.delivered.get(0).getStatus());
        JSONArray files = new JSONArray(page.delivered.get(0).getMessage());
        assertEquals(1, files.length());
        JSONObject file = files.getJSONObject(0);
        // The picture is saved through MediaStore, so fullPath is a content Uri under the external
        // images table rather than a file path.
        assertTrue(file.getString("fullPath").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("image/jpeg", file.getString("type"));
        assertTrue(file.getLong("size") > 0);
        // This turns the content Uri back into the file behind it, whose name must equal the
        // reported name.
        String path = UnwiredFileUtils.getRealPathFromURI(Uri.parse(file.getString("fullPath")), page);
        assertEquals(file.getString("name"), new File(path).getName());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved JPEG must have the 640x480 size requested in the arguments, and the file's
        // EXIF Make tag is checked as well.
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        assertEquals("Stand-in", new ExifInterface(path).getAttribute(ExifInterface.TAG_MAKE));

        // a cancelled capture leaves the last one's picture behind, and answers an error
        page.call("CaptureImage", "[{}]");
        camera = page.startedScreen();
        // The second capture passes an empty options object; pressing back finishes the screen
        // without a capture.
        camera.onBackPressed();
        page.finished(camera);
        assertEquals(Status.ERROR, page.delivered.get(1).getStatus());
    }

    @Test
    @Config(qualifiers = "w360dp-h480dp")
    public void getCameraResolutionsKeepsTheScreensShapeInEitherOrientation() throws Exception {
        // Each qualifier string sets the screen size in dp. 360x480 and 480x360 are both 3:4 in
        // one orientation or the other (480/360 = 640/480), so all three sizes match; 360x640 is
        // 9:16 (640/360 ≈ 1.78), so none do.
        for (String qualifiers : new String[] { "w360dp-h480dp", "w480dp-h360dp", "w360dp-h640dp" }) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            PluginResult result = page.call("GetCameraResolutions", "[]");
            assertEquals(Status.OK, result.getStatus());
            // the camera stand-in's sizes are all 4:3: 320x240, 640x480, 800x600
            assertEquals(qualifiers.equals("w360dp-h640dp") ? 0 : 3, new JSONArray(result.getMessage()).length());
        }
    }

    @Test
    public void scaleImageAnswersTheJpegInBase64() throws Exception {
        File picture = File.createTempFile("picture", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // Writes a blank 40x30 bitmap to a temporary file as a quality-90 JPEG, so ScaleImage has
        // a real file to read.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        PluginResult result = page.call("ScaleImage", new JSONArray().put(new JSONObject().put("filePath", picture.getPath())).toString());
        assertEquals(Status.OK, result.getStatus());
        byte[] jpeg = Base64.decode(result.getMessage(), Base64.DEFAULT);
        // Only the width is checked: the 40-pixel-wide input comes back 40 pixels wide after
        // Base64 decoding.
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // A string where the options object belongs must give ERROR rather than throw.
        assertEquals(Status.ERROR, page.call("ScaleImage", "['not an object']").getStatus());
    }

    @Test
    public void fileUtilsForUploads() throws Exception {
        // getTempFile creates the file; asking again for the same name must give the file just
        // written, as its one-byte length shows.
        File temp = UnwiredFileUtils.getTempFile(page.activity, "upload.jpg");
        assertTrue(temp.exists());
        FileOutputStream out = new FileOutputStream(temp);
        out.write(7);
        out.close();
        assertEquals(1, UnwiredFileUtils.getTempFile(page.activity, "upload.jpg").length());

        // An empty insert yields a content Uri, so the loop checks reading and deleting for both a
        // file Uri and a content Uri.
        Uri content = page.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        for (Uri uri : new Uri[] { Uri.fromFile(temp), content }) {
            assertNotNull(UnwiredFileUtils.getFileContents(page.activity, uri));
            UnwiredFileUtils.deleteFileByUri(page.activity, uri);
        }
        assertTrue(!temp.exists());
        assertNull(UnwiredFileUtils.getFileContents(page.activity, Uri.fromFile(temp)));
        // The deleted content Uri must query to no rows, just as the deleted file reads as null.
        assertEquals(0, page.activity.getContentResolver().query(content, null, null, null, null).getCount());
    }
}
