package net.fendalin.viadev.cordova.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.activity.CustomCameraActivity;
import net.fendalin.viadev.android.activity.NotificationList;
import net.fendalin.viadev.android.activity.Settings;
import net.fendalin.viadev.android.service.KinitaMessengerService;
import net.fendalin.viadev.android.utility.PushNotificationUtils;
import net.fendalin.viadev.android.webservice.UwnWebService;

import org.apache.cordova.ExifHelper;
import org.apache.cordova.FileUtils;
import org.apache.cordova.api.LOG;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnwiredCordovaPlugin extends Plugin {

    public static final String DELAYED_NOTIFICATION_INTENT = "net.fendalin.viadev.cordova.plugin.DELAYED_NOTIFICATION";
    public static final String DELAYED_NOTIFICATION_MESSAGE = "message";

    /**
     * The key of the image's path in scaleImage's options.
     */
    private static final String FILE_PATH = "filePath";
    
    /*
     * private instance vars
     */
    private String callbackId;
    
    private static final String LOG_TAG = "UnwiredPlugin";
    /**
     * The action string must match an UnwiredPluginAction constant exactly, including case; any
     * other name answers INVALID_ACTION.
     */
    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result = null;

        UnwiredPluginAction pluginAction;
        try {
            pluginAction = UnwiredPluginAction.valueOf(action);
        } catch (IllegalArgumentException e) {
            return new PluginResult(Status.INVALID_ACTION);
        }

        switch (pluginAction) {

        case OpenSettings:
            result = this.openSettings(args, callbackId);
            break;

        case OpenMessages:
            result = this.openMessages(args, callbackId);
            break;

        case EnableMessaging:
            result = this.enableNotifications(args, callbackId);
            break;

        case DisableMessaging:
            result = this.disableNotifications(args, callbackId);
            break;

        case RefreshMessages:
            result = this.getMessages(args, callbackId);
            break;

        case CaptureImage:
            result = this.captureImage(args, callbackId);
            break;

        case DisplayAlert:
            result = this.displayAlert(args, callbackId);
            break;

        case GetVersion:
            result = this.getVersion(args, callbackId);
            break;

        case UpdateSettings:
            result = this.updateSettings(args, callbackId);
            break;

        case ScaleImage:
            result = this.scaleImage(args, callbackId);
            break;
        case GetCameraResolutions:
            result = this.getCameraResolutions(args, callbackId);
            break;
        default:
            result = new PluginResult(Status.INVALID_ACTION);
            break;
        }

        return result;
    }

    /**
     * unwired.updateSettings()
     * 
     * Retrieves settings from the server and saves them.
     * 
     * 
     * @param args
     * @param callbackId
     * @return
     */
    private PluginResult updateSettings(JSONArray args, String callbackId) {

        // get web service
        UwnWebService webService = this.getApplication().getWebService();

        // get & store settings; ERROR when they could not be had
        if (!webService.getApplicationSettings()) {
            return new PluginResult(Status.ERROR);
        }
        return new PluginResult(Status.OK);
    }

    /**
     * unwired.getVersion() Returns the current version information.
     * 
     * @param args
     * @param callbackId
     * @return
     */
    private PluginResult getVersion(JSONArray args, String callbackId) {
        JSONObject version = new JSONObject();
        PluginResult result;
        try {

            // TODO: get these values from a central location.
            version.put("clientVersion", "12.xx");
            version.put("apiVersion", "4.0");
            version.put("applicationId", "<APPLICATION_ID>");
            version.put("bundleId", "net.fendalin.viadev");

            result = new PluginResult(Status.OK, version.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Problem formatting version information", e);
            result = new PluginResult(Status.ERROR,
                    "Problem formatting version information");
        }

        return result;
    }

    /**
     * unwired.displayAlert()
     * 
     * "Shows" an alert dialog after the specified number of seconds
     * 
     * @param args
     * @param callbackId
     * @return
     */
    private PluginResult displayAlert(JSONArray args, String callbackId) {
        // Reads a "delay" in seconds and a "message" from the first argument object and schedules
        // a broadcast that carries the message.
        AlarmManager am = (AlarmManager) this.cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        PluginResult result;

        try {
            JSONObject options = args.getJSONObject(0);
            int delay = options.getInt("delay");
            String message = options.getString("message");

            // add delay as seconds to present time
            cal.add(Calendar.MILLISECOND, delay * 1000);

            // create the intent that will be broadcast on alarm
            Intent myIntent = new Intent(DELAYED_NOTIFICATION_INTENT);
            myIntent.putExtra(DELAYED_NOTIFICATION_MESSAGE, message);

            // fire it off
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(this.cordova.getActivity(), 0, myIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so a new
            // alert replaces any still pending and updates its message. RTC_WAKEUP fires at
            // wall-clock time even if the device is asleep; for example, delay 30 fires 30000 ms
            // after now.
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    pendingIntent);

            result = new PluginResult(Status.OK);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "bad json options", e);
            result = new PluginResult(Status.ERROR);
        }

        return result;

    }

    /**
     * unwired.openMessages()
     * 
     * opens the notification list activity
     * 
     * @param args
     * @param callbackId
     * @return
     */
    private PluginResult openMessages(JSONArray args, String callbackId) {
        Intent listIntent;
        PluginResult r;
        listIntent = new Intent(this.cordova.getActivity(),
                NotificationList.class);

        this.cordova.getActivity().startActivity(listIntent);
        // NO_RESULT with keep-callback leaves the JavaScript callback open, because the opened
        // activity sends nothing back.
        r = new PluginResult(Status.NO_RESULT);
        r.setKeepCallback(true);
        return r;
    }

    /**
     * unwired.openSettings()
     * 
     * opens the settings activity.
     * 
     * @param args
     * @param callbackId
     * @return
     */
    private PluginResult openSettings(JSONArray args, String callbackId) {
        Intent settingsIntent;
        PluginResult r;
        settingsIntent = new Intent(this.cordova.getActivity(),
                Settings.class);

        this.cordova.getActivity().startActivity(settingsIntent);
        r = new PluginResult(Status.NO_RESULT);
        r.setKeepCallback(true);
        return r;
    }

    /**
     * The saved registration id is cleared before messaging is enabled, so
     * enablePushOrStartPolling starts from no stored id. The returned device id is "" if none is
     * stored.
     */
    private PluginResult enableNotifications(JSONArray args, String callbackId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.cordova.getActivity());

        // NOTE: Always use "" as the Default Value when accessing DEVICE_ID
        String deviceId = prefs.getString("device_id", "");

        PushNotificationUtils.clearRegistrationId(this.cordova.getActivity());

        SharedPreferences.Editor edit = prefs.edit();
        // Commits synchronously so the flag is saved before push or polling is started.
        edit.putBoolean("messenging_enabled", true);
        edit.commit();
        PushNotificationUtils.enablePushOrStartPolling(getApplication());
        
        return new PluginResult(Status.OK, deviceId);
    }

    /**
     * Messaging is turned off locally first; refreshDevice(false, null) then runs on the calling
     * thread and its result is ignored.
     */
    private PluginResult disableNotifications(JSONArray args, String callbackId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this.cordova.getActivity());

        // NOTE: Always use "" as the Default Value when accessing DEVICE_ID
        String deviceId = prefs.getString("device_id", "");
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("messenging_enabled", false);
        edit.commit();
        PushNotificationUtils.clearRegistrationId(this.cordova.getActivity());
        
        // get web service & unregister device
        UwnWebService webService = this.getApplication().getWebService();
        webService.refreshDevice(false, null);
        
        return new PluginResult(Status.OK, deviceId);
    }

    private UwnNotifierApplication getApplication() {
        return (UwnNotifierApplication) this.cordova.getActivity()
                .getApplicationContext();

    }

    private PluginResult getMessages(JSONArray args, String callbackId) {
        KinitaMessengerService.getUnreadAndNotify(this.cordova.getActivity());
        return new PluginResult(Status.OK);

    }

    /**
     * Answers the image at the options' filePath as a JPEG, Base64-encoded.
     */
    private PluginResult scaleImage(JSONArray args, String callbackId) {
        PluginResult result;

        try {
            JSONObject obj = args.getJSONObject(0);
            String path = obj.getString(FILE_PATH);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bmp = BitmapFactory.decodeFile(path, options);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            result = new PluginResult(Status.OK,
                    Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "options not JSON Object", e);
            result = new PluginResult(Status.ERROR);
        }

        return result;
    }

    /**
     * Returns the camera picture sizes whose width/height ratio is within 0.1 of the screen's long
     * side over its short side. For example, a 1280x720 screen (1.78) keeps 1920x1080 (1.78) but
     * drops 640x480 (1.33), in portrait as in landscape.
     */
    private PluginResult getCameraResolutions(JSONArray args, String callbackId) {
        Camera camera = Camera.open();
        try {
            Parameters p = camera.getParameters();
            List<Size> sizes = p.getSupportedPictureSizes();
            Point ss = this.getScreenSize();
            // The camera's sizes are always wider than high: the screen's long side over its short.
            double ratio = (double) Math.max(ss.x, ss.y) / Math.min(ss.x, ss.y);
            JSONArray sizesArray = new JSONArray();
            for (Size s : sizes) {
                double currentRatio = (double) s.width / s.height;
                if (Math.abs(ratio - currentRatio) < 0.1) {
                    JSONObject size = new JSONObject();
                    size.put("height", s.height);
                    size.put("width", s.width);
                    sizesArray.put(size);
                }
            }
            return new PluginResult(Status.OK, sizesArray.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "couldnt create return json?", e);
            return new PluginResult(Status.ERROR);
        } finally {
            // Released in finally so the camera is freed even when building the JSON fails.
            camera.release();
        }
    }
    
    private Point getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new Point(dm.widthPixels,dm.heightPixels);
    }

    /**
     * Bad or missing options are only logged; the camera activity still opens without extras. The
     * result comes later through onActivityResult.
     */
    private PluginResult captureImage(JSONArray args, String callbackId) {
        PluginResult r;
        // Stored for the asynchronous capture result, which reports through this.callbackId after
        // execute has returned; other actions leave it alone.
        this.callbackId = callbackId;
        Intent myIntent = this.createTempFileIntent();
        
        try {

            this.putOptionsAsExtras(myIntent, args.getJSONObject(0));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "options not JSON Object", e);
        }
        this.cordova.startActivityForResult(this,myIntent, ACTIVITY_REQUEST_CODE_CAPTURE_IMAGE);
        r = new PluginResult(Status.NO_RESULT);
        r.setKeepCallback(true);
        return r;

    }

    /**
     * Every option value is passed on as a String extra, whatever its JSON type.
     */
    private void putOptionsAsExtras(Intent intent, JSONObject options) throws JSONException{

        Iterator<String> it = options.keys();
        while (it.hasNext()) {
            String key = it.next();
            intent.putExtra(key, options.getString(key));
        }
    }
    
    /**
     * Sets imageUri as a side effect; processImageResult reads the same fixed temp file,
     * Capture.jpg.
     */
    private Intent createTempFileIntent() {
        
        
        Intent intent = new Intent(this.cordova.getActivity(), CustomCameraActivity.class);

        // Specify file where image will be written
        File photo = new File(UnwiredDirectoryManager.getTempDirectoryPath(this.cordova.getActivity()),
                "Capture.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        return intent;
    }

    
    private static final int CAPTURE_INTERNAL_ERR = 0;
    public static final int MAX_REQUEST_CODE = 0;
    /**
     * Also used as CAPTURE_INTERNAL_ERR's value; onActivityResult processes only a RESULT_OK capture.
     */
    private static final int ACTIVITY_REQUEST_CODE_CAPTURE_IMAGE = 0;
    private Uri imageUri;
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(LOG_TAG, "onActivityResult");
        if (requestCode == ACTIVITY_REQUEST_CODE_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                this.processImageResult();
            } else {
                this.fail(createErrorObject(CAPTURE_INTERNAL_ERR, "Image capture cancelled."));
            }
        }
    }

    /**
     * Steps: read the EXIF data from the temp file, decode the image, insert a gallery entry
     * (external storage, else internal), write the JPEG, then copy the EXIF data into the new
     * file. Recompressing removes EXIF, which is why it is saved first.
     */
    private void processImageResult() {
        try {
            /*
             * create a ExifHelper to save the exif data that is lost during
             * compression
             */
            ExifHelper exif = new ExifHelper();
            exif.createInFile(UnwiredDirectoryManager.getTempDirectoryPath(this.cordova.getActivity()) + "/Capture.jpg");
            exif.readExifData();

            /*
             * use the imageUri from the options to reference the image and scale
             * it
             */
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                    this.getContentResolver(), imageUri);

            /*
             * create content values to use when saving the file to the gallery.
             */
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, UnwiredFileUtils.IMAGE_JPEG);
            Uri uri = null;

            try {
                /*
                 * Save the image back to external media (SDCard). If the SDCard
                 * is full or not present, this will throw an unsupported
                 * operation exception
                 */
                uri = this.getContentResolver().insert(
                        Images.Media.EXTERNAL_CONTENT_URI, values);

            } catch (UnsupportedOperationException e) {
                // External insert failed, so internal storage is tried next; if that fails too,
                // the error is reported and nothing is written.
                LOG.d(LOG_TAG, "Can't write to external media storage.");
                try {
                    /* save to the internal store instead */
                    uri = this.getContentResolver().insert(
                            Images.Media.INTERNAL_CONTENT_URI, values);
                } catch (UnsupportedOperationException ex) {
                    LOG.d(LOG_TAG, "Can't write to internal media storage.");
                    this.fail(createErrorObject(CAPTURE_INTERNAL_ERR,
                            "Error capturing image - no media storage found."));
                    return;
                }
            }
            /* write the actual bits to the file. */
            OutputStream os = this.getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
            /* scaling may be a memory issue so recover memory */
            bitmap.recycle();
            // The bitmap is recycled after writing and must not be used again.
            System.gc();

            /* restore the exif data into the image file */
            exif.createOutFile(UnwiredFileUtils.getRealPathFromURI(uri, ctx));
            exif.writeExifData();

            /*
             * now make the callback to the javascript layer.
             */
            JSONArray results = new JSONArray();
            JSONObject mediaFile = this.createMediaFile(uri);
            results.put(mediaFile);
            // Replies on the callback id saved by the last CaptureImage call, as an array with a
            // single media-file object.
            this.success(new PluginResult(Status.OK,results),this.callbackId);
        } catch (IOException e) {
            e.printStackTrace();
            this.fail(createErrorObject(CAPTURE_INTERNAL_ERR, "Error capturing image."));
        }
    }
    
    
    private ContentResolver getContentResolver() {
        return this.cordova.getActivity().getContentResolver();
    }

    /**
     * Creates a JSONObject that represents a File from the Uri
     * 
     * @param data
     *            the Uri of the audio/image/video
     * @return a JSONObject that represents a File
     */
    private JSONObject createMediaFile(Uri data) {
        // fullPath is the content Uri itself; name, type, date and size come from the resolved
        // file path.
        String realPath = UnwiredFileUtils.getRealPathFromURI(data, ctx);
        File fp = new File(realPath);
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", fp.getName());
            obj.put("fullPath", data);
            obj.put("type", FileUtils.getMimeType(fp.getAbsolutePath()));
            obj.put("lastModifiedDate", fp.lastModified());
            obj.put("size", fp.length());
        } catch (JSONException e) {
            // this will never happen
            e.printStackTrace();
        }
        return obj;
    }
    
    private JSONObject createErrorObject(int code, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("message", message);
        } catch (JSONException e) {
            // This will never happen
        }
        return obj;
    }
    public void fail(JSONObject err) {
        this.error(new PluginResult(Status.ERROR,err),this.callbackId);
    }
    

    /**
     * Constant names are the exact action strings JavaScript must send.
     */
    enum UnwiredPluginAction {

        OpenMessages, OpenSettings, EnableMessaging, DisableMessaging, RefreshMessages, CaptureImage, DisplayAlert, GetVersion, UpdateSettings, ScaleImage, GetCameraResolutions
    }

}
