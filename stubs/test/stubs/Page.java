/*
 * Stand-in for the host that loads the plug-in (Cordova's page and activity), under Robolectric:
 * a CordovaInterface over a real activity. It sends the page's calls to UnwiredCordovaPlugin,
 * creates the screens that the plug-in starts, hands a started-for-result screen's result back to
 * onActivityResult, and keeps what success and error deliver. It installs the MediaStore
 * stand-in and runs AsyncTasks as they are executed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import net.fendalin.viadev.cordova.plugins.UnwiredCordovaPlugin;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Page implements CordovaInterface {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final UnwiredCordovaPlugin plugin = new UnwiredCordovaPlugin();
    public final List<PluginResult> delivered = new ArrayList<>();
    private Plugin waiting;
    private int requestCode;
    private int calls;

    public Page() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Unlike Android, AsyncTasks run at once on the calling thread, not in the background.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        plugin.setContext(this);
    }

    public PluginResult call(String action, String args) throws JSONException {
        PluginResult result = plugin.execute(action, new JSONArray(args), "Callback" + ++calls);
        idle();
        return result;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and shows the screen that the plug-in started last, or null. */
    public Activity startedScreen() throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** Hands a finished screen's result to the plug-in that started it. */
    public void finished(Activity screen) {
        waiting.onActivityResult(requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
        this.waiting = command;
        this.requestCode = requestCode;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void sendPluginResult(PluginResult result, String callbackId) {
        // Results are only kept, where Cordova passes them to the page's callback.
        delivered.add(result);
    }
}
