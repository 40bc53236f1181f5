/*
 * Plays the uni-app host for the example and the tests, with Robolectric as Android: sets up a
 * freshly installed device (an Activity as the page, a back camera "0" and a front camera "1",
 * external storage, no permission granted, all-files access off), creates the module and the
 * component in the host's order, calls their @UniJSMethod methods by name with JSON arguments,
 * answers the user's dialogs and prints every callback result and fired event in order.
 */
package org.talvelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.gj.authority.GjAuthorityModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.talvelix.TalveLixComponent;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniAppHost {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The uni-app page: it hands permission and activity results to the module, as the host does. */
    public static class Page extends Activity {
        private UniModule module;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final Page activity;
    public final UniSDKInstance instance;
    public final GjAuthorityModule module = new GjAuthorityModule();
    public final TalveLixComponent component;
    /** Every callback result, oldest first. */
    public final List<Object> results = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    private int printedEvents;

    public UniAppHost(PrintStream out) {
        this.out = out;
        activity = Robolectric.buildActivity(Page.class).setup().get();
        activity.module = module;
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        ShadowEnvironment.addExternalDir("sdcard");
        setAllFilesAccess(false);

        instance = new UniSDKInstance(activity);
        module.mUniSDKInstance = instance;
        component = new TalveLixComponent(instance, new AbsVContainer(), new AbsComponentData());
        component.createView();
        settle();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(component.getHostView());
        settle();
    }

    private static CameraCharacteristics camera(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        return characteristics;
    }

    /** The all-files access switch of the app's settings screen. */
    public void setAllFilesAccess(boolean on) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(),
                on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs one line of a calls file. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] words = line.split("\\s+", 3);
        String word = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "module":
            case "component":
                call(words[0], word, words.length > 2 ? words[2] : null);
                break;
            case "answer":
                answer("granted".equals(word));
                break;
            case "airplane":
                Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
                        "on".equals(word) ? 1 : 0);
                break;
            case "pause":
                component.onActivityPause();
                break;
            case "resume":
                component.onActivityResume();
                break;
            case "destroy":
                component.onActivityDestroy();
                break;
            default:
                out.println("unknown call line: " + line);
        }
        settle();
    }

    /**
     * Calls the @UniJSMethod of that name as the host does: the JSON argument (an object or a
     * string), then a callback that reports the result.
     */
    public void call(String target, String method, String argument) throws Exception {
        Object receiver = "module".equals(target) ? module : component;
        for (Method candidate : receiver.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                Object[] args = new Object[candidate.getParameterCount()];
                if (args.length > 1 && argument != null) {
                    args[0] = JSON.parse(argument);
                }
                args[args.length - 1] = (UniJSCallback) data -> report(target + "." + method, data);
                candidate.invoke(receiver, args);
                settle();
                return;
            }
        }
        out.println("no @UniJSMethod " + method + " in " + target);
    }

    /**
     * The user answers the open permission dialog or settings screen: the page gets the result as
     * on a device and hands it to the module.
     */
    public void answer(boolean granted) {
        ShadowActivity page = shadowOf(activity);
        ShadowActivity.IntentForResult started = page.getNextStartedActivityForResult();
        if (started == null) {
            out.println("nothing to answer");
            return;
        }
        Intent data = null;
        if (REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            String[] names = started.intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
            int[] grants = new int[names.length];
            if (granted) {
                shadowOf(activity.getApplication()).grantPermissions(names);
            } else {
                Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
            }
            data = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(REQUEST_PERMISSIONS_RESULTS, grants);
        } else {
            setAllFilesAccess(granted);
        }
        page.receiveResult(started.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Lets the camera's background thread and the main looper run until the page is quiet. */
    public void settle() {
        for (int round = 0; round < 12; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        flushEvents();
    }

    private synchronized void report(String name, Object data) {
        flushEvents();
        results.add(data);
        out.println(name + " -> " + JSON.toJSONString(data));
    }

    private synchronized void flushEvents() {
        List<Map.Entry<String, Map<String, Object>>> events = instance.getFiredEvents();
        for (; printedEvents < events.size(); printedEvents++) {
            Map.Entry<String, Map<String, Object>> event = events.get(printedEvents);
            out.println("event " + event.getKey() + " " + JSON.toJSONString(event.getValue()));
        }
    }
}
