/*
 * Tests GjAuthorityModule's permission checks, permission requests and airplane-mode query by
 * driving it through UniAppHost, the same uni-app host the example uses. Each test starts from a
 * fresh device with nothing granted and all-files access off. A module method is called by name,
 * and its JSON answer is read from host.results. Answers to dialogs are given with host.answer, or
 * by handing results straight to the module. Grants, the all-files switch and the SDK level are
 * changed directly to reach each branch.
 */
package com.gj.authority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.talvelix.example.DeviceSurfaceShadow;
import org.talvelix.example.UniAppHost;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceShadow.class)
public class GjAuthorityModuleTest {
    /**
     * Read when the test instance is built, before any test body runs, so restoreSdk can put back
     * the real SDK_INT after storageBelowApi30NeedsReadAndWrite lowers it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private UniAppHost host;

    @Before
    public void setUp() {
        // The host's printout is thrown away; tests look only at host.results.
        host = new UniAppHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private JSONObject call(String method) throws Exception {
        // Returns the newest result only if this call added one. Null means the module is still
        // waiting for the user. For example, 2 results before and 2 after gives null.
        int before = host.results.size();
        host.call("module", method, null);
        return host.results.size() > before ? (JSONObject) host.results.get(host.results.size() - 1) : null;
    }

    /**
     * For answers that arrive later, after host.answer or a direct onRequestPermissionsResult
     * call.
     */
    private JSONObject last() {
        return (JSONObject) host.results.get(host.results.size() - 1);
    }

    private static void assertResult(int code, boolean data, JSONObject result) {
        assertEquals(code, result.getIntValue("code"));
        assertEquals(data, result.getBooleanValue("data"));
    }

    private void grant(String... permissions) {
        shadowOf(host.activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Checks answer at once with code 0, and data tells whether the permission is held.
     */
    @Test
    public void checksAnswerWhetherEachPermissionIsGranted() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertResult(0, true, call("checkCameraPermission"));
        assertResult(0, false, call("checkMicrophonePermission"));
        // On API 30+ only all-files access counts, not the READ/WRITE grants.
        assertResult(0, false, call("checkStoragePermission"));
        // Turns on the app-op behind the all-files access switch, which is the only thing that
        // flips the storage check on this SDK.
        host.setAllFilesAccess(true);
        assertResult(0, true, call("checkStoragePermission"));
    }

    @Test
    public void requestAsksTheActivityAndAnswersWithTheUsersAnswer() throws Exception {
        // Null because the request opened the permission dialog and the callback waits for the
        // answer.
        assertNull(call("requestCameraPermission"));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        // Grants the requested names and delivers the dialog result to the page, which hands it to
        // the module.
        host.answer(true);
        assertResult(0, true, last());
        // Already granted: answered at once.
        assertResult(0, true, call("requestCameraPermission"));
        assertEquals("已拥有权限", last().getString("message"));

        // A denial is still code 0, with data false, not an error code.
        assertNull(call("requestMicrophonePermission"));
        assertEquals(1002, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.answer(false);
        assertResult(0, false, last());
    }

    @Test
    public void emptyGrantResultsAreADenialAndALateSecondAnswerInvokesNothing() throws Exception {
        call("requestCameraPermission");
        // An empty result for the camera request code counts as a denial.
        host.module.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertResult(0, false, last());
        int answered = host.results.size();
        // A second result for the same request code must add no answer, so each request's callback
        // fires once.
        host.module.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(answered, host.results.size());
    }

    @Test
    public void requestsNeedAnActivity() throws Exception {
        // An instance built on the application context has no Activity, so each request answers -2
        // at once, without a dialog.
        host.module.mUniSDKInstance = new UniSDKInstance(host.activity.getApplicationContext());
        assertResult(-2, false, call("requestCameraPermission"));
        assertResult(-2, false, call("requestMicrophonePermission"));
        assertResult(-2, false, call("requestStoragePermission"));
        // A check alone works with any context.
        assertResult(0, false, call("checkCameraPermission"));
    }

    @Test
    public void storageRequestOpensTheAllFilesAccessScreenAndChecksAgainOnReturn() throws Exception {
        // On this SDK the storage request starts the app's all-files access settings screen for a
        // result, instead of a permission dialog.
        assertNull(call("requestStoragePermission"));
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        assertEquals("package:" + host.activity.getPackageName(), screen.intent.getDataString());
        assertEquals(1003, screen.requestCode);
        // Answering the screen sets the switch and returns; the module then checks again and
        // reports the new state.
        host.answer(true);
        assertResult(0, true, last());

        host.setAllFilesAccess(false);
        call("requestStoragePermission");
        host.answer(false);
        assertResult(0, false, last());
    }

    @Test
    public void storageBelowApi30NeedsReadAndWrite() throws Exception {
        // Lowers SDK_INT to Q. The all-files switch set next is then not enough: READ alone still
        // checks false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        host.setAllFilesAccess(true);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertResult(0, false, call("checkStoragePermission"));

        assertNull(call("requestStoragePermission"));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        // Both the READ and the WRITE storage permissions are asked for in one dialog.
        assertEquals(2, request.requestedPermissions.length);
        host.answer(true);
        assertResult(0, true, last());
        assertResult(0, true, call("checkStoragePermission"));
    }

    @Test
    public void airplaneModeFollowsTheDeviceSetting() throws Exception {
        // Off on a fresh device. The "airplane" line writes Settings.Global.AIRPLANE_MODE_ON, and
        // the module reads that setting.
        assertResult(0, false, call("isAirplaneModeOn"));
        host.run("airplane on");
        assertResult(0, true, call("isAirplaneModeOn"));
    }
}
