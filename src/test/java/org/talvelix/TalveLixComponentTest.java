/*
 * Tests TalveLixComponent inside UniAppHost, where the host's setup already attaches the view and
 * opens the back camera. The areas covered are preview opening and sizing, setCameraConfig
 * validation and permissions, open failures and timeouts, camera switching, and recording. The
 * tests also cover the recorder settings and orientation hint, and the page and surface lifecycle.
 * Each call marks the fired-event list first, so events() returns only what that call caused. The
 * recorder's settings are read from RecorderShadow.latest, the shadow that last received
 * setParameter.
 */
package org.talvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.talvelix.example.DeviceSurfaceShadow;
import org.talvelix.example.UniAppHost;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * DeviceSurfaceShadow gives the SurfaceView a real surface, so the camera can open. RecorderShadow
 * records the orientation hint and encoder level, and can make stop throw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceShadow.class, RecorderShadow.class})
public class TalveLixComponentTest {
    // Recording paths live here, each in its own not-yet-existing subdirectory.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UniAppHost host;
    // Size of the host's fired-event list at the last markEvents. events() drops everything before
    // it.
    private int mark;

    @Before
    public void setUp() {
        host = new UniAppHost(new PrintStream(OutputStream.nullOutputStream()));
    }

    // The argument becomes JSON text: a map gives an object and a String gives a quoted string,
    // which the host parses back before invoking. Returns the newest result, which is only this
    // call's own if the component answered during the call.
    private JSONObject call(String method, Object argument) throws Exception {
        markEvents();
        host.call("component", method, argument == null ? null : JSON.toJSONString(argument));
        return (JSONObject) host.results.get(host.results.size() - 1);
    }

    private void markEvents() {
        mark = host.instance.getFiredEvents().size();
    }

    /** The events fired since the last call or mark. */
    private List<String> events() {
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : host.instance.getFiredEvents()) {
            types.add(event.getKey());
        }
        return types.subList(mark, types.size());
    }

    // The "detail" payload of the newest event, such as the width and height carried by "ready".
    private Map<?, ?> lastDetail() {
        List<Map.Entry<String, Map<String, Object>>> fired = host.instance.getFiredEvents();
        return (Map<?, ?>) fired.get(fired.size() - 1).getValue().get("detail");
    }

    // All-files access stands in for the read and write storage grants.
    private void grantAll() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        host.setAllFilesAccess(true);
    }

    private JSONObject config(String json) throws Exception {
        return call("setCameraConfig", JSON.parseObject(json));
    }

    // Uses getCameraConfig, which also adds a result and its own events.
    private boolean cameraOpen() throws Exception {
        return call("getCameraConfig", null).getBooleanValue("isCameraOpen");
    }

    private static void assertAnswer(int code, String message, JSONObject result) {
        assertEquals(code, result.getIntValue("code"));
        assertEquals(message, result.getString("message"));
    }

    private String path(String name) {
        return new File(folder.getRoot(), name + "/video.mp4").getPath();
    }

    // mark is still 0, so these are all events since setup, fired with no permission granted. The
    // view is as wide as its parent, tall by the camera's 16:9 ratio rounded, and roughly centred
    // vertically. For example, a width of 480 gives 480 / 1.777… + 0.5 = 270.5, which rounds down
    // to 270.
    @Test
    public void previewOpensTheBackCameraWhenTheSurfaceIsCreated() {
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
        assertEquals(1280, lastDetail().get("width"));
        assertEquals(720, lastDetail().get("height"));
        assertEquals("0", ReflectionHelpers.getField(host.component, "mCameraId"));
        View view = host.component.getHostView();
        ViewGroup parent = (ViewGroup) view.getParent();
        assertEquals(parent.getWidth(), view.getWidth());
        assertEquals((int) (view.getWidth() / (1280f / 720) + 0.5f), view.getHeight());
        assertTrue(Math.abs((parent.getHeight() - view.getHeight()) / 2 - view.getTop()) <= 5);
    }

    @Test
    public void viewFitsTheCameraAspectRatioInsideTheGivenBox() {
        View view = host.component.getHostView();
        // An exact 1000x300 box is limited by its height: 300 × 1280 / 720 = 533.3, so the width
        // is 533. An at-most 400x1000 box is limited by its width: 400 × 720 / 1280 = 225.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(533, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(225, view.getMeasuredHeight());
    }

    @Test
    public void setCameraConfigReopensTheCameraAndEchoesEverySetting() throws Exception {
        grantAll();
        // The answer echoes the applied settings. The camera reopens and "ready" reports the new
        // size.
        JSONObject result = config("{\"width\": 640, \"height\": 480, \"maxDuration\": 60000}");
        assertAnswer(0, "相机参数设置成功", result);
        assertEquals(640, result.getIntValue("width"));
        assertEquals(60000, result.getIntValue("maxDuration"));
        // Missing options take their defaults.
        assertEquals(30, result.getIntValue("frameRate"));
        assertEquals(1500000, result.getIntValue("bitRate"));
        assertEquals("auto", result.getString("orientationMode"));
        assertTrue(result.getBooleanValue("recordAudio"));
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
        assertEquals(640, lastDetail().get("width"));
        assertEquals(480, lastDetail().get("height"));
    }

    @Test
    public void setCameraConfigRejectsNullAndInvalidOptions() throws Exception {
        grantAll();
        // Both rejections answer -1 and fire no event, so the camera is not reopened.
        assertAnswer(-1, "参数不能为空", call("setCameraConfig", null));
        assertAnswer(-1, "无效的方向模式", config("{\"orientationMode\": \"sideways\"}"));
        assertEquals(Arrays.asList(), events());
    }

    @Test
    public void setCameraConfigNeedsCameraStorageAndMicrophoneUnlessAudioIsOff() throws Exception {
        // Checked in the order camera, storage, microphone; each step grants only enough to reach
        // the next failure.
        assertAnswer(-2, "相机权限未授权", config("{}"));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertAnswer(-2, "存储权限未授权", config("{}"));
        // All-files access or the ordinary read and write grants.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertAnswer(-2, "麦克风权限未授权", config("{}"));
        assertAnswer(0, "相机参数设置成功", config("{\"recordAudio\": false}"));
    }

    @Test
    public void openingFailureAnswersMinus3AfterOneRetry() throws Exception {
        grantAll();
        CameraManager cameras = host.activity.getSystemService(CameraManager.class);
        // With no camera left, the config answers -3 and the camera stays closed.
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).removeCamera("1");
        assertAnswer(-3, "设备没有可用相机", config("{}"));
        assertFalse(cameraOpen());
    }

    // SlowCameraShadow only intercepts API 35's openCameraDeviceUserAsync. With slow set, each
    // open is held as a Runnable until the test runs it.
    @Test
    @Config(shadows = SlowCameraShadow.class)
    public void anOpenEndsOnceWhenItTimesOutOrThrows() throws Exception {
        grantAll();
        SlowCameraShadow camera = Shadow.extract(host.activity.getSystemService(CameraManager.class));
        Semaphore lock = ReflectionHelpers.getField(host.component, "mCameraOpenCloseLock");
        camera.slow = true;
        int answers = host.results.size();
        markEvents();
        // Called directly, without the call helper, because no answer exists yet to read.
        host.call("component", "setCameraConfig", "{}");
        // Lets three seconds of main-looper time pass, long enough for the component to give up on
        // the held open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The open timed out and the retry is held too; the late first camera is closed.
        camera.slow = false;
        // Delivers the held opens late, the timed-out one and the retry. Exactly one answer must
        // follow, a success.
        camera.held.forEach(Runnable::run);
        host.settle();
        assertEquals(answers + 1, host.results.size());
        assertAnswer(0, "相机参数设置成功", (JSONObject) host.results.get(answers));
        assertEquals(Arrays.asList("error", "cameraOpened", "ready"), events());
        // One free permit means the open/close lock was released on every path.
        assertEquals(1, lock.availablePermits());

        // Refused opens throw at once. The answer is -3, and five more seconds must bring no
        // second answer and no event.
        camera.refuse = true;
        assertEquals(-3, config("{}").getIntValue("code"));
        markEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
        assertEquals(answers + 2, host.results.size());
        assertEquals(Arrays.asList(), events());
        assertEquals(1, lock.availablePermits());
    }

    @Test
    public void getCameraConfigReportsSettingsAndState() throws Exception {
        // Defaults from a fresh component, with the camera already open from setup.
        JSONObject result = call("getCameraConfig", null);
        assertAnswer(0, "获取相机配置成功", result);
        assertEquals(1280, result.getIntValue("width"));
        assertEquals(720, result.getIntValue("height"));
        assertEquals(48000, result.getIntValue("audioBitRate"));
        assertFalse(result.getBooleanValue("isRecording"));
        assertTrue(result.getBooleanValue("isCameraOpen"));
    }

    @Test
    public void switchCameraReopensThePreviewOnTheOtherCamera() throws Exception {
        // Each switch flips useFrontCamera and reopens the preview, on id "1" and then back on
        // "0".
        JSONObject result = call("switchCamera", null);
        assertEquals(0, result.getIntValue("code"));
        assertTrue(result.getBooleanValue("useFrontCamera"));
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
        assertEquals("1", ReflectionHelpers.getField(host.component, "mCameraId"));
        assertFalse(call("switchCamera", null).getBooleanValue("useFrontCamera"));
        assertEquals("0", ReflectionHelpers.getField(host.component, "mCameraId"));
    }

    @Test
    public void recordingFeedsTheRecorderFromTheSettingsAndReopensThePreview() throws Exception {
        grantAll();
        // The settings given here reach the recorder below, together with the max duration.
        config("{\"width\": 640, \"height\": 480, \"frameRate\": 24, \"bitRate\": 800000, \"maxDuration\": 60000}");
        String path = path("new");
        JSONObject started = call("startRecording", path);
        assertAnswer(0, "开始录制", started);
        assertEquals(path, started.getString("path"));
        assertTrue(new File(path).getParentFile().isDirectory());
        assertEquals(Arrays.asList("recordStart"), events());
        assertEquals(path, lastDetail().get("path"));
        ShadowMediaRecorder recorder = RecorderShadow.latest;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(800000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        // Level 3 for 640x480 at 24 frames per second, where the next test's default 1280x720 gets
        // level 3.1.
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCLevel3, RecorderShadow.latest.level);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(60000, recorder.getMaxDuration());
        assertTrue(call("getCameraConfig", null).getBooleanValue("isRecording"));

        // Stopping fires "recordComplete" and then reopens the preview; the recorder ends
        // released.
        JSONObject stopped = call("stopRecording", null);
        assertAnswer(0, "停止录制成功", stopped);
        assertEquals(path, stopped.getString("path"));
        assertEquals(Arrays.asList("recordComplete", "cameraOpened", "ready"), events());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(call("getCameraConfig", null).getBooleanValue("isRecording"));
    }

    @Test
    public void recordingCallsAreRejectedInTheWrongState() throws Exception {
        // A stop without a recording answers -1, and a blank path answers -4 before anything
        // opens.
        assertAnswer(-1, "没有正在进行的录制", call("stopRecording", null));
        assertAnswer(-4, "视频路径不能为空", call("startRecording", " "));
        call("startRecording", path("twice"));
        assertAnswer(-2, "已经在录制中", call("startRecording", path("twice")));
        call("stopRecording", null);
        // Pausing closes the camera, so starting then answers -1.
        host.run("pause");
        assertAnswer(-1, "相机未打开，请先调用 setCameraConfig", call("startRecording", path("closed")));
    }

    @Test
    public void theH264LevelCarriesTheDefault720pAndHevcGetsNone() throws Exception {
        grantAll();
        call("startRecording", path("h264"));
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCLevel31, RecorderShadow.latest.level);
        call("stopRecording", null);
        // With HEVC no level parameter is sent, so the shadow keeps its initial -1.
        config("{\"useHevcEncoder\": true}");
        call("startRecording", path("hevc"));
        assertEquals(MediaRecorder.VideoEncoder.HEVC, RecorderShadow.latest.getVideoEncoder());
        assertEquals(-1, RecorderShadow.latest.level);
    }

    @Test
    public void aStopRightAfterTheStartAndARecorderThatCannotBePreparedEndInAPreview() throws Exception {
        // A stop that throws, as with no frame written, still answers success, releases the
        // recorder and reopens the preview.
        call("startRecording", path("short"));
        RecorderShadow.latest.failStop = true;
        assertAnswer(0, "停止录制成功", call("stopRecording", null));
        assertEquals(Arrays.asList("recordComplete", "cameraOpened", "ready"), events());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, RecorderShadow.latest.getState());

        grantAll();
        // A videoOrientation of 45 makes the start answer -3; the preview is reopened.
        config("{\"videoOrientation\": 45}");
        assertEquals(-3, call("startRecording", path("refused")).getIntValue("code"));
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
    }

    @Test
    public void recordingWithoutAudioSetsNoAudioSource() throws Exception {
        grantAll();
        config("{\"recordAudio\": false}");
        call("startRecording", path("mute"));
        assertEquals(Arrays.asList("recordStart"), events());
        // An audio source of 0 shows that the recorder was given none.
        assertEquals(0, RecorderShadow.latest.getAudioSource());
    }

    // Sets the options, records briefly and returns the hint the newest recorder received. Options
    // left out take their defaults again.
    private int orientationHint(String options) throws Exception {
        config(options);
        call("startRecording", path("hint"));
        call("stopRecording", null);
        return RecorderShadow.latest.orientationHint;
    }

    @Test
    public void orientationHintFollowsModeDisplayRotationAndFacing() throws Exception {
        grantAll();
        // In auto mode the display's 90 is taken into account, and both the back sensor's 90 and
        // the front sensor's 270 come out at 0. Portrait and landscape give 90 and 180. An
        // explicit videoOrientation is used as given.
        shadowOf(host.activity.getSystemService(WindowManager.class).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        // Back sensor 90, front sensor 270, display rotated 90.
        assertEquals(0, orientationHint("{}"));
        assertEquals(90, orientationHint("{\"orientationMode\": \"portrait\"}"));
        assertEquals(180, orientationHint("{\"orientationMode\": \"landscape\"}"));
        assertEquals(0, orientationHint("{\"useFrontCamera\": true}"));
        assertEquals(270, orientationHint("{\"videoOrientation\": 270}"));
    }

    @Test
    public void pausingStopsTheRecordingAndClosesTheCameraAndResumingReopensIt() throws Exception {
        // Pausing stops the recording first ("recordComplete" only) and closes the camera;
        // resuming opens it again.
        call("startRecording", path("paused"));
        markEvents();
        host.run("pause");
        assertEquals(Arrays.asList("recordComplete"), events());
        assertFalse(cameraOpen());
        assertFalse(call("getCameraConfig", null).getBooleanValue("isRecording"));
        markEvents();
        host.run("resume");
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
    }

    @Test
    public void destroyingThePageReleasesTheCameraForGood() throws Exception {
        // After destroy, a resume must not reopen the camera.
        host.run("destroy");
        assertFalse(cameraOpen());
        host.run("resume");
        assertFalse(cameraOpen());
    }

    @Test
    public void destroyingTheSurfaceStopsTheRecordingAndClosesTheCamera() throws Exception {
        call("startRecording", path("detached"));
        markEvents();
        // Detaching the view makes DeviceSurfaceShadow call surfaceDestroyed. That ends the
        // recording and closes the camera, and a resume without a surface leaves it closed.
        View view = host.component.getHostView();
        ((ViewGroup) view.getParent()).removeView(view);
        host.settle();
        assertEquals(Arrays.asList("recordComplete"), events());
        assertFalse(cameraOpen());
        host.run("resume");
        assertFalse(cameraOpen());
    }

    @Test
    public void memoryAndConfigurationCallbacksCloseTheCameraAndTheFirstTwoReopenIt() throws Exception {
        markEvents();
        // A critical trim and a configuration change each close and reopen the camera. A
        // low-memory callback closes it for good.
        host.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        host.settle();
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
        markEvents();
        host.activity.onConfigurationChanged(host.activity.getResources().getConfiguration());
        host.settle();
        assertEquals(Arrays.asList("cameraOpened", "ready"), events());
        host.activity.onLowMemory();
        host.settle();
        assertFalse(cameraOpen());
    }
}
