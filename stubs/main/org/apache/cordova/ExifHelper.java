/*
 * Stand-in for Cordova 2.x's org.apache.cordova.ExifHelper: copies the EXIF tags of one JPEG
 * onto another with android.media.ExifInterface.
 */
package org.apache.cordova;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ExifHelper {

    private static final String[] TAGS = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP };

    private ExifInterface inFile;
    private ExifInterface outFile;
    private final Map<String, String> tags = new HashMap<String, String>();

    public void createInFile(String filePath) throws IOException {
        this.inFile = new ExifInterface(filePath);
    }

    public void createOutFile(String filePath) throws IOException {
        this.outFile = new ExifInterface(filePath);
    }

    public void readExifData() {
        for (String tag : TAGS) {
            String value = inFile.getAttribute(tag);
            if (value != null) {
                tags.put(tag, value);
            }
        }
    }

    /**
     * Called before createOutFile, this stub throws a NullPointerException, unlike Cordova's
     * ExifHelper, which returns without writing.
     */
    public void writeExifData() throws IOException {
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            outFile.setAttribute(tag.getKey(), tag.getValue());
        }
        outFile.saveAttributes();
    }
}
