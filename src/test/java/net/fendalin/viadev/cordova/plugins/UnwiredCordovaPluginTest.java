package net.fendalin.viadev.cordova.plugins;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class UnwiredCordovaPluginTest {

    private final Page page = new Page();

    @Test
    public void getVersionAnswersTheVersion() throws Exception {
        PluginResult result = page.call("GetVersion", "[]");
        assertEquals(Status.OK, result.getStatus());
        JSONObject version = new JSONObject(result.getMessage());
        assertEquals("12.xx", version.getString("clientVersion"));
        assertEquals("4.0", version.getString("apiVersion"));
        assertEquals("net.fendalin.viadev", version.getString("bundleId"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals(Status.INVALID_ACTION, page.call("getVersion", "[]").getStatus());
    }
}
