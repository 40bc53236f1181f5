/*
 * Shows a Camera2 preview in a SurfaceView and records it to an MP4 file with MediaRecorder, under
 * the control of JS methods and events. setCameraConfig validates options and permissions and
 * opens the camera. startRecording closes the preview, prepares the recorder and reopens the same
 * camera with a session that feeds both surfaces. stopRecording stops the recorder and reopens the
 * preview. The fields for the device, session, recorder and recording flag are shared across these
 * paths, and a one-permit semaphore brackets each open and close. Results reach JS through
 * callbacks and through events such as ready, error, recordStart and recordComplete, which are
 * moved to the main thread when raised elsewhere.
 */
package org.talvelix;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SurfaceHolder.Callback so that surface creation, size changes and destruction open
 * and close the camera. initComponentHostView registers this component as the callback of the view
 * it returns.
 */
public class TalveLixComponent extends UniComponent<SurfaceView> implements SurfaceHolder.Callback {
    private static final int MAX_PREVIEW_HEIGHT = 720;
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final String TAG = "TalveLixComponent";

    // 全局预热状态

    private static boolean sIsFirstLaunch = true;      // 第一次启动标记

    //预览相机状态
    private boolean mIsCameraPrepared = false; // 相机是否已预热
    /**
     * Set before prewarmCamera posts its task and cleared in that task's finally block, so it is
     * true only while the background query runs. surfaceCreated skips opening the camera while it
     * is set. The prepared flag above only ever turns true, and once set it stays true for this
     * instance.
     */
    private boolean mIsCameraPrewarming = false; // 相机是否正在预热

    // 录制状态
    private boolean mIsRecording = false;

    // 录制参数
    private int mWidth = 1280;          // 视频宽度
    /**
     * mWidth and mHeight are the requested capture size, the fixed surface buffer size, the
     * MediaRecorder video size and the aspect ratio used by calculateOptimalDisplaySize.
     * setCameraConfig resets them to 1280x720 when the keys are missing.
     */
    private int mHeight = 720;          // 视频高度
    private int mFrameRate = 30;        // 帧率

    /**
     * Bits per second. setupMediaRecorder divides it by 1000 to compare it with the kbps column of
     * its level table, so the default 1500000 counts as 1500.
     */
    private int mBitRate = 1500000;     // 视频比特率 (1.5Mbps)
    private boolean mUseFrontCamera = false; // 是否使用前置摄像头
    /**
     * setupMediaRecorder clears this when setting the HEVC encoder throws, so later echoes and
     * getCameraConfig report the H.264 fallback.
     */
    private boolean mUseHevcEncoder = false; // 是否使用HEVC/H.265编码器

    // 参数设置补充
    private int mAudioBitRate = 48000;  // 音频比特率
    private int mAudioSampleRate = 44100; // 音频采样率
    /**
     * setCameraConfig accepts only 1 or 2 and throws on any other value.
     */
    private int mAudioChannels = 1;     // 音频通道数

    private int mKeyFrameInterval = 5;  // 关键帧间隔（秒）
    /**
     * Passed to setMaxFileSize only when it is above zero; setCameraConfig rejects negative
     * values.
     */
    private long mMaxFileSize = 0;      // 最大文件大小（0=不限制）
    /**
     * Passed to setMaxDuration only when it is above zero. MediaRecorder reads that value in
     * milliseconds, so 5000 limits a recording to five seconds.
     */
    private int mMaxDuration = 0;       // 最大持续时间（0=不限制）
    /**
     * When false, setupMediaRecorder sets no audio source or encoder, and setCameraConfig skips
     * the microphone permission check.
     */
    private boolean mRecordAudio = true; // 是否录制音频

    private SurfaceView mSurfaceView;     // 相机预览SurfaceView
    /**
     * Non-null from a stored onOpened until closeCamera or a disconnect or error callback.
     * startRecording and getCameraConfig treat it as the camera-open flag.
     */
    private CameraDevice mCameraDevice;   // 相机设备
    /**
     * Replaced by createCameraPreviewSession and by the recording session. closeCamera stops,
     * aborts and closes it and then sets it to null.
     */
    private CameraCaptureSession mCaptureSession; // 相机捕获会话
    /**
     * Built from the preview template, or from the record template while recording. closeCamera
     * sets it back to null.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder; // 预览请求构建器
    /**
     * Created by setupMediaRecorder before the recording camera is opened. Its input surface
     * becomes the second target of the recording session.
     */
    private MediaRecorder mMediaRecorder; // 视频录制器
    /**
     * Chosen again by setupCameraId on each openCamera, falling back to the first listed ID.
     * startRecordingVideo and the orientation math reuse whatever was chosen last.
     */
    private String mCameraId;             // 当前相机ID
    // 相机管理器
    private CameraManager mCameraManager;
    /**
     * Recreated by startBackgroundThread, which first quits and joins any thread that is running.
     * Device callbacks, session callbacks and repeating requests run on the handler below.
     */
    private HandlerThread mBackgroundThread; // 后台线程
    private Handler mBackgroundHandler; // 后台处理器

    // 录制配置
    private Semaphore mCameraOpenCloseLock = new Semaphore(1); // 相机访问信号量
    /**
     * Set by startRecording from the JS path. It is read by setupMediaRecorder and echoed in the
     * recordStart and recordComplete events.
     */
    private String mVideoFilePath;
    // 方向控制相关字段
    private int mVideoOrientation = -1; // 自定义视频方向，-1表示自动计算
    /**
     * One of auto, portrait or landscape, as checked by setCameraConfig. It is used only when
     * mVideoOrientation is negative.
     */
    private String mOrientationMode = "auto"; // 方向模式: auto, portrait, landscape

    /**
     * Replaced in surfaceCreated and surfaceChanged and set to null on surface or activity
     * destroy. Every delayed reopen checks it and the validity of its surface before opening.
     */
    private SurfaceHolder mSurfaceHolder; // 持有SurfaceHolder引用以便在录制结束后重新打开相机

    // 录制开始时间记录
    private long mRecordStartTime = 0;

    // 默认相机状态回调
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraOpenCloseLock.release();
            mCameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            mCameraOpenCloseLock.release();
            if (camera != null) {
                camera.close();
            }
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mCameraOpenCloseLock.release();
            if (camera != null) {
                camera.close();
            }
            mCameraDevice = null;
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();
            detail.put("code", error);
            detail.put("message", "相机错误: " + error);
            params.put("detail", detail);
            safeFireEvent("error", params);
        }
    };

    // 主线程Handler，用于在后台线程中发送事件
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registers the memory callbacks and gets the CameraManager before any surface exists. When
     * the static first-launch flag is still set, it also starts prewarmCamera.
     */
    public TalveLixComponent(UniSDKInstance instance, AbsVContainer container, AbsComponentData basicComponentData) {
        super(instance, container, basicComponentData);
        // 添加内存监控
        registerLowMemoryListener(instance);

        // 初始化相机管理器，以便在surfaceCreated之前预热相机系统
        if (instance != null && instance.getContext() != null) {
            mCameraManager = (CameraManager) instance.getContext().getSystemService(Context.CAMERA_SERVICE);

            // 如果是第一次启动，立即进行相机系统资源的预热
            if (sIsFirstLaunch && mCameraManager != null) {
                // The static flag is cleared before prewarming, so later instances skip this step
                // and prewarm from initComponentHostView instead.
                sIsFirstLaunch = false;
                prewarmCamera();
            }
        }
    }

    // 是否为华为Pocket S设备
    private boolean isHuaweiPocketS() {
        // Compares lowercased Build fields. The manufacturer must contain the checked name, and
        // either the model or the product must contain the checked code. Any exception counts as
        // no match. The result only decides whether JPEG_ORIENTATION is set to 0 on the preview
        // and recording requests.
        try {
            // 检查设备型号是否为华为Pocket S (BAL-AL60)
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();
            String product = Build.PRODUCT.toLowerCase();

            Log.d(TAG, String.format("设备信息: 制造商=%s, 型号=%s, 产品=%s",
                    manufacturer, model, product));

            return manufacturer.contains("huawei") &&
                    (model.contains("bal-al60") || product.contains("bal-al60"));
        } catch (Exception e) {
            Log.w(TAG, "检测设备型号失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds a SurfaceView subclass that sizes itself to the camera aspect ratio and recentres
     * itself in its parent. Then it sets centring LayoutParams, registers this component as the
     * holder callback and prewarms if neither the prepared flag nor the prewarming flag is set.
     */
    @Override
    protected SurfaceView initComponentHostView(Context context) {
        // 创建SurfaceView作为相机预览视图
        mSurfaceView = new SurfaceView(context) {
            // Replaces the parent's specs with EXACTLY specs of the letterboxed size from
            // calculateOptimalDisplaySize, so the view takes the camera aspect ratio instead of
            // filling the parent.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // 获取测量模式和父容器给定的尺寸
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);

                Log.d(TAG, String.format("onMeasure - 输入参数: 宽度=%d(模式:%s), 高度=%d(模式:%s)",
                        widthSize, getModeString(widthMode), heightSize, getModeString(heightMode)));

                // 如果模式是UNSPECIFIED或尺寸无效，尝试获取真实的屏幕尺寸
                if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED ||
                        widthSize <= 0 || heightSize <= 0) {
                    // An UNSPECIFIED mode or a non-positive size means the parent gave no usable
                    // bound. Only the missing sides are replaced, and they take the full physical
                    // display size from getRealMetrics.
                    Log.w(TAG, "测量模式异常，尝试获取真实屏幕尺寸");
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getRealMetrics(metrics);
                        // Example: a width of 1080 with a height of 0 keeps 1080 and takes the
                        // display height for the other side.
                        widthSize = widthSize > 0 ? widthSize : metrics.widthPixels;
                        heightSize = heightSize > 0 ? heightSize : metrics.heightPixels;

                        Log.d(TAG, String.format("真实屏幕尺寸: %dx%d, 密度=%.2f",
                                metrics.widthPixels, metrics.heightPixels, metrics.density));
                    }
                }

                // 计算最佳的显示尺寸
                Size displaySize = calculateOptimalDisplaySize(widthSize, heightSize);

                // 记录计算结果
                Log.d(TAG, String.format("尺寸计算详情: 屏幕=%dx%d(%.2f), 相机=%dx%d(%.2f), 显示=%dx%d",
                        widthSize, heightSize,
                        (widthSize > 0 && heightSize > 0) ? (float) widthSize / heightSize : 0,
                        mWidth, mHeight,
                        (mWidth > 0 && mHeight > 0) ? (float) mWidth / mHeight : 0,
                        displaySize.getWidth(), displaySize.getHeight()));

                // 强制设置为精确尺寸，确保预览尺寸与计算结果一致
                int finalWidthSpec = MeasureSpec.makeMeasureSpec(displaySize.getWidth(), MeasureSpec.EXACTLY);
                int finalHeightSpec = MeasureSpec.makeMeasureSpec(displaySize.getHeight(), MeasureSpec.EXACTLY);
                // The superclass only receives EXACTLY specs, so the measured size equals
                // displaySize.
                super.onMeasure(finalWidthSpec, finalHeightSpec);

                // 强制记录一下最终设置的尺寸，帮助诊断
                Log.d(TAG, String.format("最终设置尺寸: %dx%d",
                        getMeasuredWidth(), getMeasuredHeight()));
            }

            // Checks whether the view sits at the centre of its parent. When it is off by more
            // than 5 px on either axis, it posts a margin change and leaves the current layout
            // pass as it is.
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                int width = right - left;
                int height = bottom - top;

                Log.d(TAG, String.format("onLayout: 位置=(%d,%d,%d,%d), 尺寸=%dx%d, changed=%b",
                        left, top, right, bottom, width, height, changed));

                // 获取父容器
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    int containerWidth = parent.getWidth();
                    int containerHeight = parent.getHeight();

                    // 计算居中位置
                    int centerLeft = (containerWidth - width) / 2;
                    // Example: a 1920x1080 parent with a 1440x1080 view gives centerLeft 240 and
                    // centerTop 0.
                    int centerTop = (containerHeight - height) / 2;

                    // 检查是否已经居中
                    if (Math.abs(left - centerLeft) <= 5 && Math.abs(top - centerTop) <= 5) {
                        Log.d(TAG, "SurfaceView已居中，无需调整");
                    } else {
                        Log.d(TAG, String.format("手动居中调整: 当前位置=(%d,%d), 目标位置=(%d,%d), 父容器=%dx%d",
                                left, top, centerLeft, centerTop, containerWidth, containerHeight));

                        // 使用post延迟执行，避免递归调用
                        post(() -> {
                            // 重新设置LayoutParams来居中
                            try {
                                // Only the margins change for FrameLayout and RelativeLayout
                                // params. Any other param type is replaced by new WRAP_CONTENT
                                // FrameLayout params, so whatever the old params held is dropped.
                                android.view.ViewGroup.LayoutParams lp = getLayoutParams();
                                if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                                    // FrameLayout
                                    android.widget.FrameLayout.LayoutParams flp =
                                            (android.widget.FrameLayout.LayoutParams) lp;
                                    flp.leftMargin = centerLeft;
                                    flp.topMargin = centerTop;
                                    setLayoutParams(flp);
                                    Log.d(TAG, "已调整FrameLayout.LayoutParams居中");
                                } else if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
                                    // RelativeLayout
                                    android.widget.RelativeLayout.LayoutParams rlp =
                                            (android.widget.RelativeLayout.LayoutParams) lp;
                                    rlp.leftMargin = centerLeft;
                                    rlp.topMargin = centerTop;
                                    setLayoutParams(rlp);
                                    Log.d(TAG, "已调整RelativeLayout.LayoutParams居中");
                                } else {
                                    // 其他类型，尝试设置通用的居中参数
                                    android.widget.FrameLayout.LayoutParams newLp =
                                            new android.widget.FrameLayout.LayoutParams(
                                                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                                                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                                            );
                                    newLp.leftMargin = centerLeft;
                                    newLp.topMargin = centerTop;
                                    setLayoutParams(newLp);
                                    Log.d(TAG, "已创建新的居中LayoutParams");
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "手动居中调整失败: " + e.getMessage());
                            }
                        });
                    }
                }
            }

            // Turns a MeasureSpec mode into text for the log lines only.
            private String getModeString(int mode) {
                switch (mode) {
                    case MeasureSpec.EXACTLY:
                        return "EXACTLY";
                    case MeasureSpec.AT_MOST:
                        return "AT_MOST";
                    case MeasureSpec.UNSPECIFIED:
                        return "UNSPECIFIED";
                    default:
                        return "UNKNOWN";
                }
            }
        };
        
        // 设置layout_params
        try {
            // 尝试使用FrameLayout的LayoutParams，因为SurfaceView通常在FrameLayout容器中
            android.widget.FrameLayout.LayoutParams flParams = new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER
            );
            // The FrameLayout params carry Gravity.CENTER. The catch branches fall back to
            // RelativeLayout with CENTER_IN_PARENT, and then to plain WRAP_CONTENT params.
            mSurfaceView.setLayoutParams(flParams);
            Log.d(TAG, "设置FrameLayout.LayoutParams居中");
        } catch (Exception e) {
            Log.w(TAG, "FrameLayout.LayoutParams设置失败，尝试其他方式: " + e.getMessage());
            try {
                // 备用方案：使用RelativeLayout
                android.widget.RelativeLayout.LayoutParams rlParams = new android.widget.RelativeLayout.LayoutParams(
                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                rlParams.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
                mSurfaceView.setLayoutParams(rlParams);
                Log.d(TAG, "设置RelativeLayout.LayoutParams居中");
            } catch (Exception e2) {
                Log.w(TAG, "RelativeLayout.LayoutParams设置失败，使用默认参数: " + e2.getMessage());
                // 最后兜底方案：使用通用LayoutParams
                android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                );
                mSurfaceView.setLayoutParams(lp);
            }
        }

        // The holder callback is registered before the view is returned, so surfaceCreated reaches
        // this component when the surface first appears.
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        Log.d(TAG, "初始化相机组件");

        // 仅当相机还未预热或不在预热中时，才进行预热
        if (!mIsCameraPrepared && !mIsCameraPrewarming) {
            // After the first instance, prewarming starts here. For the first instance the two
            // flags skip it while the constructor's task runs or after that task has succeeded.
            prewarmCamera();
        }

        return mSurfaceView;
    }

    // 智能尺寸计算方法
    private Size calculateOptimalDisplaySize(int screenWidth, int screenHeight) {
        // Fits the ratio mWidth:mHeight inside the given area. It rounds the scaled side, caps
        // each side at the area and then raises each side to at least 100 px.
        Log.d(TAG, String.format("calculateOptimalDisplaySize - 输入: 屏幕=%dx%d, 相机=%dx%d",
                screenWidth, screenHeight, mWidth, mHeight));

        // 确保相机分辨率有效
        if (mWidth <= 0 || mHeight <= 0) {
            // An invalid camera size falls back to the raw area, and an invalid area falls back to
            // the camera size itself, so no division by zero happens below.
            Log.w(TAG, "相机分辨率无效，使用屏幕尺寸: " + screenWidth + "x" + screenHeight);
            return new Size(screenWidth, screenHeight);
        }

        // 确保屏幕尺寸有效
        if (screenWidth <= 0 || screenHeight <= 0) {
            Log.w(TAG, "屏幕尺寸无效，使用相机分辨率: " + mWidth + "x" + mHeight);
            return new Size(mWidth, mHeight);
        }

        // 创建相机和屏幕的比例
        float cameraRatio = (float) mWidth / mHeight;
        float screenRatio = (float) screenWidth / screenHeight;

        Log.d(TAG, String.format("比例计算: 相机比例=%.3f (%dx%d), 屏幕比例=%.3f (%dx%d)",
                cameraRatio, mWidth, mHeight, screenRatio, screenWidth, screenHeight));

        int displayWidth, displayHeight;
        String strategy;

        // 根据比例决定缩放策略
        if (screenRatio > cameraRatio) {
            // 屏幕更宽，以高度为基准，宽度按比例缩放
            strategy = "以高度为准缩放，左右留黑边";
            // Example: a 2400x1080 area (ratio 2.22) with a 1280x720 camera (1.778) is the wider
            // one, so the height stays 1080 and the width becomes (int)(1080*1.778+0.5) = 1920.
            displayHeight = screenHeight;
            displayWidth = (int) (displayHeight * cameraRatio + 0.5f);
        } else {
            // 屏幕更高，以宽度为基准，高度按比例缩放
            strategy = "以宽度为准缩放，上下留黑边";
            // Example: a 1080x2400 area (0.45) with a 1280x720 camera keeps the width 1080, and
            // the height becomes (int)(1080/1.778+0.5) = 608.
            displayWidth = screenWidth;
            displayHeight = (int) (displayWidth / cameraRatio + 0.5f);
        }

        Log.d(TAG, String.format("缩放策略: %s, 计算结果: %dx%d", strategy, displayWidth, displayHeight));

        // 确保尺寸不会超过屏幕边界
        int boundedWidth = Math.min(displayWidth, screenWidth);
        int boundedHeight = Math.min(displayHeight, screenHeight);

        if (displayWidth != boundedWidth || displayHeight != boundedHeight) {
            Log.d(TAG, String.format("边界修正: %dx%d -> %dx%d",
                displayWidth, displayHeight,
                boundedWidth, boundedHeight));
        }

        // 确保尺寸最小值
        displayWidth = Math.max(boundedWidth, 100);
        // The 100 px minimum is applied after the cap and wins over it, so an area narrower than
        // 100 px still yields a side of 100.
        displayHeight = Math.max(boundedHeight, 100);

        // finalScale is only logged. For the 1920x1080 result with a 1280x720 camera it is 1.5.
        float finalScale = Math.min((float)displayWidth/mWidth, (float)displayHeight/mHeight);
        Log.d(TAG, String.format("最终结果: %dx%d, 缩放倍数=%.3f",
                displayWidth, displayHeight, finalScale));

        return new Size(displayWidth, displayHeight);
    }

    /**
     * 预热相机系统资源 - 在组件初始化时提前加载相机
     */
    private void prewarmCamera() {
        // 避免重复预热
        if (mIsCameraPrepared || mIsCameraPrewarming) {
            // Reads the camera list and the stream configuration of the first back-facing camera
            // on the background thread, without opening a device. On success it sets the prepared
            // flag, after which every call here returns at this check.
            Log.d(TAG, "相机已在预热中或已准备好，无需再次预热");
            return;
        }

        // 设置预热标志，避免重复预热
        mIsCameraPrewarming = true;
        Log.d(TAG, "开始预热相机系统");

        // startBackgroundThread replaces any running thread, so the task posted next runs on a
        // fresh looper.
        startBackgroundThread();

        // 在后台线程中执行预热操作
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 确保相机管理器初始化完成
                    if (mCameraManager == null && getHostView() != null && getHostView().getContext() != null) {
                        // After the constructor the manager is usually set already. This reads it
                        // from the host view's context when the constructor had none.
                        mCameraManager = (CameraManager) getHostView().getContext().getSystemService(Context.CAMERA_SERVICE);
                    }

                    if (mCameraManager == null) {
                        Log.e(TAG, "无法获取CameraManager，预热失败");
                        mIsCameraPrewarming = false;
                        return;
                    }

                    // 为预热获取相机资源，不实际打开相机
                    String[] cameraIds = mCameraManager.getCameraIdList();
                    if (cameraIds.length == 0) {
                        Log.e(TAG, "设备没有可用相机，预热失败");
                        mIsCameraPrewarming = false;
                        return;
                    }

                    // 查找第一个可用的相机（优先使用后置相机）
                    String targetCameraId = null;
                    // Picks the first back-facing ID, or cameraIds[0] when there is none. The
                    // choice is used only for this query and does not set mCameraId.
                    for (String id : cameraIds) {
                        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                            targetCameraId = id;
                            break;
                        }
                    }

                    // 如果没有找到后置相机，使用第一个可用相机
                    if (targetCameraId == null) {
                        targetCameraId = cameraIds[0];
                    }

                    // 预热相机资源 - 只获取相机特性，不实际打开相机
                    CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(targetCameraId);
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    // 查询相机支持的输出尺寸
                    if (map != null) {
                        Size[] sizes = map.getOutputSizes(SurfaceHolder.class);
                        // The prepared flag is set only when the camera reports at least one
                        // SurfaceHolder output size. An empty list, a null map or an exception
                        // leave it false, so a later call prewarms again.
                        if (sizes != null && sizes.length > 0) {
                            Log.d(TAG, "相机预热完成，已准备好相机系统资源");
                            // 将相机标记为已预热准备好状态
                            mIsCameraPrepared = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "相机预热失败: " + e.getMessage());
                } finally {
                    // Runs on every path, the early returns above included, so the prewarming flag
                    // never stays set after the task ends.
                    mIsCameraPrewarming = false;
                }
            }
        });
    }

    /**
     * Reads options with fixed defaults for missing keys and validates them. It checks camera,
     * storage and, when audio is on, microphone permission, then closes any open camera and opens
     * it again through fastOpenCamera. The callback gets -1 for null options or an invalid value,
     * -2 for a missing permission, or else the result of the open attempt.
     */
    @UniJSMethod(uiThread = true)
    public void setCameraConfig(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", "参数不能为空");
                callback.invoke(result);
            }
            return;
        }

        try {
            // Every call resets all settings: a key that is absent from options takes its default,
            // not the value from an earlier call.
            mWidth = options.containsKey("width") ? options.getIntValue("width") : 1280;
            mHeight = options.containsKey("height") ? options.getIntValue("height") : 720;
            mFrameRate = options.containsKey("frameRate") ? options.getIntValue("frameRate") : 30;
            mBitRate = options.containsKey("bitRate") ? options.getIntValue("bitRate") : 1500000;

            mAudioBitRate = options.containsKey("audioBitRate") ? options.getIntValue("audioBitRate") : 48000;
            mAudioSampleRate = options.containsKey("audioSampleRate") ? options.getIntValue("audioSampleRate") : 44100;
            mAudioChannels = options.containsKey("audioChannels") ? options.getIntValue("audioChannels") : 1;
            mKeyFrameInterval = options.containsKey("keyFrameInterval") ? options.getIntValue("keyFrameInterval") : 5;
            mMaxFileSize = options.containsKey("maxFileSize") ? options.getLongValue("maxFileSize") : 0;
            mMaxDuration = options.containsKey("maxDuration") ? options.getIntValue("maxDuration") : 0;
            mRecordAudio = options.containsKey("recordAudio") ? options.getBooleanValue("recordAudio") : true;

            mUseFrontCamera = options.containsKey("useFrontCamera") ? options.getBooleanValue("useFrontCamera") : false;
            mUseHevcEncoder = options.containsKey("useHevcEncoder") ? options.getBooleanValue("useHevcEncoder") : false;

            // 解析方向参数
            this.mVideoOrientation = options.containsKey("videoOrientation") ? options.getIntValue("videoOrientation") :-1;
            this.mOrientationMode = options.containsKey("orientationMode") ? options.getString("orientationMode") : "auto";

            // 参数验证
            if (mWidth <= 0 || mHeight <= 0) {
                // Each failed check throws, and the catch at the end returns the exception message
                // with code -1.
                throw new IllegalArgumentException("视频分辨率必须大于0");
            }
            // Frame rates from 1 to 60 inclusive pass.
            if (mFrameRate <= 0 || mFrameRate > 60) {
                throw new IllegalArgumentException("帧率必须在1-60之间");
            }
            if (mBitRate <= 0) {
                throw new IllegalArgumentException("视频比特率必须大于0");
            }
            if (mAudioBitRate <= 0) {
                throw new IllegalArgumentException("音频比特率必须大于0");
            }
            if (mAudioSampleRate <= 0) {
                throw new IllegalArgumentException("音频采样率必须大于0");
            }
            if (mAudioChannels != 1 && mAudioChannels != 2) {
                throw new IllegalArgumentException("音频通道数必须为1或2");
            }
            if (mKeyFrameInterval <= 0) {
                throw new IllegalArgumentException("关键帧间隔必须大于0");
            }
            if (mMaxFileSize < 0) {
                throw new IllegalArgumentException("最大文件大小不能为负数");
            }
            if (mMaxDuration < 0) {
                throw new IllegalArgumentException("最大持续时间不能为负数");
            }

            // 验证方向模式
            List<String> validModes = Arrays.asList("auto", "portrait", "landscape");
            // The match is case-sensitive, so "Portrait" is rejected. A key present with a null
            // value gives null, which is not in the list and is rejected too.
            if (!validModes.contains(mOrientationMode)) {
                throw new IllegalArgumentException("无效的方向模式");
            }

            // 权限检查
            if (!checkCameraPermission()) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -2);
                    result.put("message", "相机权限未授权");
                    callback.invoke(result);
                }
                return;
            }

            if (!checkStoragePermission()) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -2);
                    result.put("message", "存储权限未授权");
                    callback.invoke(result);
                }
                return;
            }

            if (mRecordAudio && !checkAudioPermission()) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -2);
                    result.put("message", "麦克风权限未授权");
                    callback.invoke(result);
                }
                return;
            }

            // closeCamera also clears the session and releases any recorder before the new open
            // starts.
            if (mCameraDevice != null) {
                closeCamera();
            }

            // 启动后台线程并立即打开相机
            startBackgroundThread();

            // 使用预加载的资源快速打开相机
            fastOpenCamera(callback);

        } catch (Exception e) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", e.getMessage());
                callback.invoke(result);
            }
        }
    }

    /**
     * 快速打开相机 - 利用已预热的资源
     */
    private void fastOpenCamera(final UniJSCallback callback) {
        // 如果相机尚未预热，则开始预热
        if (!mIsCameraPrepared && !mIsCameraPrewarming) {
            // Prewarms if that has not run, which again replaces the background thread, then opens
            // the camera. Success answers code 0 with every setting echoed. An error whose text
            // lacks the permission word closes any device and retries, while one containing it
            // answers -3.
            prewarmCamera();
        }

        // 使用普通的相机打开方法，但后台线程已经准备好
        openCamera(new CameraCallback() {
            // fillMode is always reported as aspectFit, the letterboxing that onMeasure applies.
            @Override
            public void onSuccess() {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("message", "相机参数设置成功");
                    result.put("width", mWidth);
                    result.put("height", mHeight);
                    result.put("frameRate", mFrameRate);
                    result.put("bitRate", mBitRate);

                    result.put("audioBitRate", mAudioBitRate);
                    result.put("audioSampleRate", mAudioSampleRate);
                    result.put("audioChannels", mAudioChannels);
                    result.put("keyFrameInterval", mKeyFrameInterval);
                    result.put("maxFileSize", mMaxFileSize);
                    result.put("maxDuration", mMaxDuration);
                    result.put("recordAudio", mRecordAudio);

                    result.put("useFrontCamera", mUseFrontCamera);
                    result.put("useHevcEncoder", mUseHevcEncoder);

                    result.put("videoOrientation", mVideoOrientation);
                    result.put("orientationMode", mOrientationMode);
                    result.put("fillMode", "aspectFit");


                    callback.invoke(result);
                }
            }

            @Override
            public void onError(String error) {
                // 打开相机失败后立即重试
                if (!error.contains("权限")) {
                    // The retry starts at once with a count of 1. This gives one immediate
                    // attempt, plus one more after a second only if that attempt fails with the
                    // timeout wording.
                    Log.d(TAG, "相机打开失败，立即重试: " + error);
                    try {
                        // 强制关闭相机资源
                        if (mCameraDevice != null) {
                            mCameraDevice.close();
                            mCameraDevice = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "关闭相机异常: " + e.getMessage());
                    }
                    // 不再等待，直接重试
                    openCameraWithRetry(1, callback);  // 只重试1次
                    return;
                } else {
                    // 权限问题直接报错
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", -3);
                        result.put("message", error);
                        callback.invoke(result);
                    }
                }
            }
        });
    }

    /**
     * 支持重试的相机打开方法
     *
     * @param maxRetries 最大重试次数
     * @param callback   回调函数
     */
    private void openCameraWithRetry(final int maxRetries, final UniJSCallback callback) {
        // Opens the camera and answers code 0 with every setting on success. When the error text
        // contains the timeout word and the count is above zero, it fires a retry event with -998
        // and schedules another attempt with the count lowered by one, 1000 ms later on the main
        // thread. Any other error, or a timeout at count 0, reaches the callback as -3.
        openCamera(new CameraCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("message", "相机参数设置成功");
                    result.put("width", mWidth);
                    result.put("height", mHeight);
                    result.put("frameRate", mFrameRate);
                    result.put("bitRate", mBitRate);

                    result.put("audioBitRate", mAudioBitRate);
                    result.put("audioSampleRate", mAudioSampleRate);
                    result.put("audioChannels", mAudioChannels);
                    result.put("keyFrameInterval", mKeyFrameInterval);
                    result.put("maxFileSize", mMaxFileSize);
                    result.put("maxDuration", mMaxDuration);
                    result.put("recordAudio", mRecordAudio);

                    result.put("useFrontCamera", mUseFrontCamera);
                    result.put("useHevcEncoder", mUseHevcEncoder);

                    result.put("videoOrientation", mVideoOrientation);
                    result.put("orientationMode", mOrientationMode);
                    result.put("fillMode", "aspectFit");

                    callback.invoke(result);
                }
            }

            @Override
            public void onError(String error) {
                // 如果还有重试次数且错误是超时类型，则进行重试
                if (maxRetries > 0 && error.contains("超时")) {
                    Log.d(TAG, "相机打开失败，将在1秒后自动重试，剩余重试次数: " + (maxRetries - 1));

                    // 通知前端正在重试
                    Map<String, Object> params = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("code", -998);
                    detail.put("message", "相机打开超时，正在自动重试...");
                    params.put("detail", detail);
                    safeFireEvent("retry", params);

                    // 延迟1秒后再重试，避免立即重试导致资源竞争
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // closeCamera runs on the main thread before the reopen and can block
                            // there for up to 2500 ms while it waits for the permit, plus its 200
                            // ms pause.
                            closeCamera(); // 确保先关闭之前的相机资源
                            openCameraWithRetry(maxRetries - 1, callback);
                        }
                    }, 1000); // 1秒延迟
                } else {
                    // 无重试次数或非超时错误，直接返回错误
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", -3);
                        result.put("message", error);
                        callback.invoke(result);
                    }
                }
            }
        });
    }

    /**
     * SurfaceHolder回调接口实现
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stores the holder, fixes the buffer size to the configured resolution and opens the
        // camera. It skips the open when a device exists or prewarming is still running, and the
        // preview then waits for setCameraConfig or another open path.
        Log.d(TAG, "Surface已创建");
        mSurfaceHolder = holder;

        // This check only logs. The angle itself is set when the preview request is built.
        if (this.isHuaweiPocketS()) {
            Log.d(TAG, "华为Pocket S设备：将在相机预览会话中设置旋转角度为0度");
        }

        // 设置Surface尺寸（如果已经知道的话）
        if (mWidth > 0 && mHeight > 0) {
            Log.d(TAG, String.format("设置Surface固定尺寸: %dx%d", mWidth, mHeight));
            // setFixedSize makes the surface buffer mWidth x mHeight (1280x720 by default)
            // whatever the view's measured size, so the camera writes at the requested resolution
            // and the view scales it.
            mSurfaceHolder.setFixedSize(mWidth, mHeight);
        }

        // Prewarming blocks this open only while the background query is in flight. Once the query
        // has finished, the flag is false again.
        if (mCameraDevice == null && !mIsCameraPrewarming) {
            Log.d(TAG, "Surface已创建，立即尝试初始化相机预览");
            // 开始后台线程并使用当前参数打开相机
            startBackgroundThread();
            openCameraWithDimensions(mWidth, mHeight);
        } else {
            Log.d(TAG, "相机已存在或正在预热中，等待设置参数");
        }
    }

    /**
     * Surface尺寸改变时的回调方法
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Compares the new surface size with mWidth x mHeight by the absolute difference of their
        // aspect ratios. A difference up to 0.2 is ignored. A larger one stops a recording, which
        // reopens the preview, or closes the camera and reopens it 500 ms later.
        Log.d(TAG, String.format("Surface已改变: %dx%d, 相机状态: %s",
                width, height, mCameraDevice != null ? "已打开" : "未打开"));
        mSurfaceHolder = holder;

        // 检查尺寸是否匹配
        if (width != mWidth || height != mHeight) {
            // 检查是否存在比例差异较大的问题
            float surfaceRatio = (float) width / height;
            float cameraRatio = (float) mWidth / mHeight;
            // Example: a 1080x1080 surface with a 1280x720 camera gives ratios 1.0 and 1.778, a
            // difference of 0.778, so the camera is reconfigured. A 1280x760 surface gives 1.684,
            // a difference of 0.094, and nothing happens.
            float ratioDiff = Math.abs(surfaceRatio - cameraRatio);

            Log.d(TAG, String.format("比例检查: Surface比例=%.3f, 相机比例=%.3f, 差异=%.3f",
                        surfaceRatio, cameraRatio, ratioDiff));

            // 允许20%的比例差异，因为UI布局可能需要适应
            if (ratioDiff > 0.2) {
                Log.d(TAG, "Surface比例变化较大，需要重新配置相机");
                if (mIsRecording) {
                    // 正在录制时停止录制
                    Log.d(TAG, "正在录制中，停止录制");
                    stopRecordingVideo(true);
                } else {
                    // 如果不在录制中，则关闭相机会话并重新打开以适应新尺寸
                    if (mCameraDevice != null) {
                        Log.d(TAG, "关闭现有相机会话，准备重新配置");
                        // When no device is open, nothing is closed or reopened on this path.
                        closeCamera();

                        // 使用延迟确保旧的相机资源已完全释放
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 重新打开相机 - 使用实际尺寸
                                if (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
                                    // The delayed task checks the surface again, since it may have
                                    // been destroyed during the 500 ms.
                                    startBackgroundThread();
                                    openCameraWithDimensions(mWidth, mHeight);
                                }
                            }
                        }, 500); // 500ms延迟确保资源释放
                    }
                }
            } else {
                Log.d(TAG, "Surface尺寸变化在容差范围内，无需重新配置相机");
            }
        } else {
            Log.d(TAG, "Surface尺寸与相机分辨率匹配，无需重新配置");
        }
    }

    /**
     * Surface被销毁时的回调方法
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops a recording without reopening, closes the camera and joins the background thread
        // before the surface goes away. Setting the holder to null makes any pending delayed
        // reopen skip.
        Log.d(TAG, "Surface已销毁");
        if (mIsRecording) {
            // 如果正在录制，需要停止录制
            Log.d(TAG, "正在录制中，停止录制");
            stopRecordingVideo(false);
        }
        closeCamera();
        stopBackgroundThread();
        mSurfaceHolder = null;
    }

    /**
     * 处理Activity暂停事件，关闭相机资源
     */
    @Override
    public void onActivityPause() {
        // Does the same teardown as surfaceDestroyed but keeps the holder, so onActivityResume can
        // reopen on the same surface if it is still valid.
        Log.d(TAG, "onActivityPause: 暂停相机活动");
        if (mIsRecording) {
            // 如果正在录制，需要停止录制
            stopRecordingVideo(false);
            Log.d(TAG, "onActivityPause: 正在录制中，已强制停止");
        }
        closeCamera();
        stopBackgroundThread();
        super.onActivityPause();
    }

    /**
     * 处理Activity恢复事件，重新打开相机
     */
    @Override
    public void onActivityResume() {
        // A fresh background thread is started before the open, because the device callbacks are
        // delivered on mBackgroundHandler.
        Log.d(TAG, "onActivityResume: 恢复相机活动");
        super.onActivityResume();

        // 重新开始后台线程
        startBackgroundThread();

        // 确保Surface已创建
        if (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid()) {
            // 重新初始化相机
            Log.d(TAG, "onActivityResume: Surface有效，重新打开相机");
            openCameraWithDimensions(mWidth,mHeight);
        } else {
            Log.e(TAG, "onActivityResume: Surface无效，跳过相机初始化");
        }
    }

    /**
     * 处理Activity销毁事件，确保释放所有资源
     */
    @Override
    public void onActivityDestroy() {
        // Does the same teardown as surfaceDestroyed before the superclass call.
        Log.d(TAG, "onActivityDestroy: 销毁相机活动");

        if (mIsRecording) {
            stopRecordingVideo(false);
            Log.d(TAG, "onActivityDestroy: 正在录制中，已强制停止");
        }

        closeCamera();
        stopBackgroundThread();
        mSurfaceHolder = null;
        super.onActivityDestroy();
    }

    /**
     * 获取错误信息
     *
     * @param errorCode 错误码
     * @return 错误描述
     */
    private String getErrorMessage(int errorCode) {
        // Maps the CameraDevice.StateCallback error constants to text for events and callbacks.
        // Any other code, for example 7, yields the unknown text with the number appended.
        switch (errorCode) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "相机正在使用中";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "达到相机使用数量上限";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "相机已禁用";
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "相机设备错误";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "相机服务错误";
            default:
                return "未知错误 (" + errorCode + ")";
        }
    }

    /**
     * 获取最优分辨率
     *
     * @param choices     可用分辨率
     * @param targetWidth 目标宽度
     * @param targetHeight 目标高度
     * @return 最优分辨率
     */
    private Size getOptimalSize(Size[] choices, int targetWidth, int targetHeight) {
        // 列出所有支持的分辨率
        StringBuilder sb = new StringBuilder("支持的分辨率: ");
        for (Size size : choices) {
            sb.append(size.getWidth()).append("x").append(size.getHeight()).append(", ");
        }
        Log.d(TAG, sb.toString());

        // 尝试在支持的分辨率中找到完全匹配用户指定尺寸的分辨率
        for (Size size : choices) {
            if (size.getWidth() == targetWidth && size.getHeight() == targetHeight) {
                Log.d(TAG, "找到完全匹配的分辨率: " + targetWidth + "x" + targetHeight);
                return size;
            }
        }

        // 如果找不到完全匹配的，使用用户指定的尺寸，而不是寻找替代品
        Log.w(TAG, "未找到完全匹配的分辨率 " + targetWidth + "x" + targetHeight + "，将使用用户指定的分辨率");
        return new Size(targetWidth, targetHeight);
    }

    // 注册低内存监听器
    private void registerLowMemoryListener(UniSDKInstance instance) {
        // 安全检查
        if (instance == null || instance.getContext() == null) {
            // Without the instance's context, nothing is registered and no memory handling happens.
            return;
        }

        // 添加内存监控
        ComponentCallbacks2 memoryCallback = new ComponentCallbacks2() {
            // Levels at or above TRIM_MEMORY_RUNNING_CRITICAL, which include UI_HIDDEN and the
            // background levels, close the camera when nothing is recording. The camera is
            // reopened one second later if the surface is still valid. Lower levels do nothing.
            @Override
            public void onTrimMemory(int level) {
                if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
                    // 内存不足时可以释放一些资源
                    Log.w(TAG, "系统内存不足，尝试释放资源");

                    // 如果不在录制，关闭相机释放资源
                    if (!mIsRecording) {
                        closeCamera();

                        // 主动清理内存，提高资源回收
                        System.gc();

                        // 延迟重新初始化相机，给系统释放资源的时间
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // The holder is checked when the delay ends, because the surface may
                            // have been destroyed in the meantime.
                            if (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
                                startBackgroundThread();
                                openCameraWithDimensions(mWidth, mHeight);
                            }
                        }, 1000); // 1秒延迟，给系统彻底释放资源的时间
                    }
                }
            }

            // Any configuration change, such as a rotation, closes a camera that is not recording
            // and reopens it after 500 ms. While recording, nothing happens.
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                // 配置变化时重新打开相机
                if (!mIsRecording) {
                    closeCamera();

                    // 延迟重新打开相机，确保旧的相机资源完全释放
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
                            startBackgroundThread();
                            openCameraWithDimensions(mWidth, mHeight);
                        }
                    }, 500); // 延迟500毫秒打开相机
                }
            }

            // Unlike onTrimMemory, no reopen is scheduled, so the preview stays closed until
            // another path opens it.
            @Override
            public void onLowMemory() {
                Log.w(TAG, "系统内存严重不足");
                // 紧急情况下释放所有非必要资源
                if (!mIsRecording) {
                    closeCamera();

                    // 主动清理内存，提高资源回收
                    System.gc();
                }
            }
        };

        // The anonymous callback holds this component, and it is registered on the instance's
        // context.
        instance.getContext().registerComponentCallbacks(memoryCallback);
        Log.d(TAG, "已注册内存监控");
    }

    /**
     * 安全发送事件的辅助方法
     * 确保只在主线程发送事件
     */
    private void safeFireEvent(String eventName, Map<String, Object> params) {
        // On the main thread fireEvent runs directly. Otherwise the call is posted to
        // mMainHandler, so camera callbacks on the background thread can report events. The params
        // map is handed over as it is.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已经在主线程，直接发送
            fireEvent(eventName, params);
        } else {
            // 不在主线程，切换到主线程发送
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireEvent(eventName, params);
                }
            });
        }
    }

    /**
     * 获取当前相机配置（无参数版本）
     */
    @UniJSMethod(uiThread = true)
    public void getCameraConfig(final UniJSCallback callback) {
        // Reports the current fields together with isRecording and isCameraOpen. useHevcEncoder
        // shows the H.264 fallback once setupMediaRecorder has cleared it.
        try {
            JSONObject config = new JSONObject();
            config.put("code", 0);
            config.put("message", "获取相机配置成功");
            
            // 基础参数
            config.put("width", mWidth);
            config.put("height", mHeight);
            config.put("frameRate", mFrameRate);
            config.put("bitRate", mBitRate);
            
            // 音频参数
            config.put("audioBitRate", mAudioBitRate);
            config.put("audioSampleRate", mAudioSampleRate);
            config.put("audioChannels", mAudioChannels);
            
            // 高级参数
            config.put("keyFrameInterval", mKeyFrameInterval);
            config.put("maxFileSize", mMaxFileSize);
            config.put("maxDuration", mMaxDuration);
            config.put("recordAudio", mRecordAudio);
            
            // 控制参数
            config.put("useFrontCamera", mUseFrontCamera);
            config.put("useHevcEncoder", mUseHevcEncoder);
            config.put("videoOrientation", mVideoOrientation);
            config.put("orientationMode", mOrientationMode);
            config.put("fillMode", "aspectFit");
            
            // 状态信息
            config.put("isRecording", mIsRecording);
            // True only while a CameraDevice is stored, which excludes the time between
            // closeCamera and the next stored onOpened.
            config.put("isCameraOpen", mCameraDevice != null);
            
            callback.invoke(config);
        } catch (Exception e) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("message", "获取相机配置失败: " + e.getMessage());
                callback.invoke(result);
            }
        }
    }
    
    /**
     * 切换摄像头（前置/后置）
     */
    @UniJSMethod(uiThread = true)
    public void switchCamera(final UniJSCallback callback) {
        // Flips the facing flag and answers success at once. It reopens only if a device was open
        // and the surface is valid, and setupCameraId then picks the new facing. When no device
        // was open, the flag applies to the next open.
        try {
            mUseFrontCamera = !mUseFrontCamera;
            
            Log.d(TAG, "切换摄像头: " + (mUseFrontCamera ? "前置" : "后置"));
            
            // 如果相机已打开，需要重新打开
            boolean wasOpen = mCameraDevice != null;
            if (wasOpen) {
                closeCamera();
            }
            
            // The callback is answered before the reopen, so code 0 means the flag changed, not
            // that the other camera opened. A failed open shows only as an error event.
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "切换摄像头成功");
                result.put("useFrontCamera", mUseFrontCamera);
                callback.invoke(result);
            }
            
            // 如果之前相机是打开的，重新打开
            if (wasOpen && mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid()) {
                startBackgroundThread();
                openCameraWithDimensions(mWidth, mHeight);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "切换摄像头异常: " + e.getMessage(), e);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -999);
                result.put("message", "切换摄像头异常: " + e.getMessage());
                callback.invoke(result);
            }
        }
    }

    /**
     * Checks the context and manager, closes any held device, takes the semaphore permit, picks
     * the camera ID and calls CameraManager.openCamera. The permit is held until onOpened,
     * onDisconnected, onError, the 3 s timeout or a caught exception gives it back. The settled
     * flag decides which of the device callbacks and the timeout does that.
     */
    private void openCamera(final CameraCallback callback) {
        // 记录目标分辨率
        Log.d(TAG, "打开相机，目标分辨率: " + mWidth + "x" + mHeight +
                ", 使用前置摄像头: " + mUseFrontCamera);

        // 添加安全检查，确保context不为null
        if (getHostView() == null || getHostView().getContext() == null) {
            Log.e(TAG, "Context不可用，无法打开相机");
            if (callback != null) {
                callback.onError("Context不可用，无法打开相机");
            }
            return;
        }

        // 初始化CameraManager
        if (mCameraManager == null) {
            // The manager can still be null here when the constructor had no context.
            mCameraManager = (CameraManager) getHostView().getContext().getSystemService(Context.CAMERA_SERVICE);
        }

        if (mCameraManager == null) {
            Log.e(TAG, "无法获取CameraManager");
            if (callback != null) {
                callback.onError("无法获取CameraManager");
            }
            return;
        }

        // 本次打开是否已有结果（打开、断开、错误、超时或异常）：锁只释放一次，超时后迟到的相机被关闭
        final AtomicBoolean settled = new AtomicBoolean(false);
        try {
            // 如果已有相机实例，先强制关闭它
            if (mCameraDevice != null) {
                Log.d(TAG, "关闭已有相机实例再打开新相机");
                try {
                    mCameraDevice.close();
                    mCameraDevice = null;
                } catch (Exception e) {
                    Log.e(TAG, "关闭已有相机实例失败: " + e.getMessage());
                }

                try {
                    // 避免立即打开相机，让系统有时间清理资源
                    Thread.sleep(30); // 短暂延迟以确保资源释放
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // 如果锁已被占用，先强制释放
            if (mCameraOpenCloseLock.availablePermits() == 0) {
                // When no permit is free, one is given back here, so the 1500 ms wait that follows
                // usually gets it at once.
                try {
                    Log.d(TAG, "尝试释放已持有的相机锁");
                    mCameraOpenCloseLock.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放已持有的相机锁异常: " + e.getMessage());
                }
            }

            // 尝试获取信号量，最多等待1500ms
            if (!mCameraOpenCloseLock.tryAcquire(1500, TimeUnit.MILLISECONDS)) {
                // This reaches the generic catch below, whose text starts with the
                // unknown-exception wording and still contains the timeout word, so
                // openCameraWithRetry treats it as a timeout.
                throw new RuntimeException("获取相机锁超时");
            }

            // 获取相机特性
            Log.d(TAG, "查找可用相机");
            String[] cameraIds = mCameraManager.getCameraIdList();

            if (cameraIds.length == 0) {
                Log.e(TAG, "设备没有可用相机");
                // No timeout has been posted on this path yet, so the permit is given back here
                // directly.
                mCameraOpenCloseLock.release();
                if (callback != null) {
                    callback.onError("设备没有可用相机");
                }
                return;
            }

            // 根据选择的摄像头类型选择相机
            setupCameraId(mCameraManager, cameraIds);

            // setupCameraId leaves mCameraId null when no camera has the wanted facing or its
            // characteristics can't be read. The first listed ID is then used, and it may face the
            // other way.
            if (mCameraId == null) {
                // 如果找不到指定类型的相机，使用第一个可用相机
                mCameraId = cameraIds[0];
                Log.d(TAG, "未找到" + (mUseFrontCamera ? "前置" : "后置") + "相机，使用相机: " + mCameraId);
            }

            // 获取相机支持的输出尺寸，直接使用用户参数
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // The supported sizes are only logged; mWidth and mHeight are used as set.
            if (map != null) {
                Size[] previewSizes = map.getOutputSizes(SurfaceHolder.class);
                if (previewSizes != null && previewSizes.length > 0) {
                    // 列出所有支持的分辨率
                    StringBuilder sb = new StringBuilder("支持的分辨率: ");
                    for (Size size : previewSizes) {
                        sb.append(size.getWidth()).append("x").append(size.getHeight()).append(", ");
                    }
                    Log.d(TAG, sb.toString());
                    
                    Log.d(TAG, "使用用户指定的分辨率: " + mWidth + "x" + mHeight);
                }
            }

            // 添加超时处理，防止相机打开卡死
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            // The timeout is checked on the main looper after 3 s. It acts only if no device has
            // been stored by then and this attempt has not ended otherwise. It sends an error event
            // with code -999 and reports the timeout wording to the callback.
            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mCameraDevice == null && settled.compareAndSet(false, true)) {
                        Log.e(TAG, "打开相机超时");
                        mCameraOpenCloseLock.release();
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("code", -999);
                        detail.put("message", "相机打开超时");
                        params.put("detail", detail);
                        safeFireEvent("error", params);

                        if (callback != null) {
                            callback.onError("相机打开超时");
                        }
                    }
                }
            };
            // The timeout is posted on the main looper before openCamera, so a device that never
            // answers still ends the attempt with a callback.
            timeoutHandler.postDelayed(timeoutRunnable, 3000); // 3秒超时

            Log.d(TAG, "开始打开相机: " + mCameraId);
            // These callbacks run on mBackgroundHandler, the thread started by the latest
            // startBackgroundThread.
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Log.d(TAG, "相机已打开: " + mCameraId);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    // When the timeout has already settled the attempt, the late device is closed
                    // and nothing else changes: no field, permit, session, callback or event.
                    if (!settled.compareAndSet(false, true)) {
                        // 已超时并报告失败，关闭迟到的相机
                        camera.close();
                        return;
                    }
                    mCameraDevice = camera;
                    // The device is stored before the permit is released and before the preview
                    // session is built, because createCameraPreviewSession reads mCameraDevice.
                    mCameraOpenCloseLock.release();
                    createCameraPreviewSession();

                    // 通知成功
                    if (callback != null) {
                        // onSuccess runs on the handler's thread, so the JS callbacks of
                        // fastOpenCamera and openCameraWithRetry are invoked from there.
                        callback.onSuccess();
                    }

                    // 使用安全方法发送事件
                    Map<String, Object> params = new HashMap<>();
                    params.put("detail", "相机已打开");
                    safeFireEvent("cameraOpened", params);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    Log.d(TAG, "相机已断开: " + mCameraId);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    // The permit is released only when this callback settles the attempt. A
                    // disconnect after a successful open finds the attempt settled and leaves the
                    // permit alone, but it still clears the device and calls onError.
                    if (!settled.getAndSet(true)) {
                        mCameraOpenCloseLock.release();
                    }
                    if (camera != null) {
                        camera.close();
                    }
                    mCameraDevice = null;

                    if (callback != null) {
                        callback.onError("相机已断开");
                    }

                    // 使用安全方法发送事件
                    Map<String, Object> params = new HashMap<>();
                    params.put("detail", "相机已断开");
                    safeFireEvent("cameraDisconnected", params);
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "相机打开错误: " + error);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    if (!settled.getAndSet(true)) {
                        mCameraOpenCloseLock.release();
                    }
                    if (camera != null) {
                        camera.close();
                    }
                    mCameraDevice = null;

                    // 使用安全方法发送事件
                    Map<String, Object> params = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("code", error);
                    detail.put("message", "相机错误: " + getErrorMessage(error));
                    params.put("detail", detail);
                    safeFireEvent("error", params);

                    if (callback != null) {
                        callback.onError("相机打开错误: " + getErrorMessage(error));
                    }
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "无法访问相机: " + e.getMessage(), e);
            // Setting settled makes a timeout that was already posted do nothing when it runs,
            // since openCamera may throw after the post.
            settled.set(true);
            mCameraOpenCloseLock.release();
            if (callback != null) {
                callback.onError("无法访问相机: " + e.getMessage());
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "打开相机时中断: " + e.getMessage(), e);
            settled.set(true);
            mCameraOpenCloseLock.release();
            Thread.currentThread().interrupt();
            if (callback != null) {
                callback.onError("打开相机时中断: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "打开相机未知异常: " + e.getMessage(), e);
            settled.set(true);
            mCameraOpenCloseLock.release();
            if (callback != null) {
                callback.onError("打开相机未知异常: " + e.getMessage());
            }
        }
    }

    /**
     * Builds a preview-template request aimed at the holder's surface and creates a session with
     * that single surface. onConfigured stores the session, starts the repeating request and fires
     * ready with the configured size. Errors fire events with -3 for access, -4 for state, -5 for
     * anything else, -1 for a failed configuration and -998 for the session timeout.
     */
    private void createCameraPreviewSession() {
        Log.d(TAG, "创建相机预览会话");

        try {
            // 确保相机设备已准备好
            if (mCameraDevice == null) {
                Log.e(TAG, "相机设备为空，无法创建预览会话");
                return;
            }

            // 确保Surface已准备好
            if (mSurfaceHolder == null || !mSurfaceHolder.getSurface().isValid()) {
                Log.e(TAG, "Surface无效，无法创建预览会话");
                return;
            }

            // 安全关闭现有会话
            if (mCaptureSession != null) {
                // An older session is stopped, aborted and closed before the new one is created.
                // The finally block sets the field to null even if those calls throw.
                try {
                    Log.d(TAG, "关闭现有相机会话");
                    mCaptureSession.stopRepeating();
                    mCaptureSession.abortCaptures();
                } catch (CameraAccessException e) {
                    Log.e(TAG, "停止相机预览异常: " + e.getMessage());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "相机会话已关闭: " + e.getMessage());
                } finally {
                    try {
                        mCaptureSession.close();
                    } catch (Exception e) {
                        Log.e(TAG, "关闭会话异常: " + e.getMessage());
                    }
                    mCaptureSession = null;
                }
            }

            // 创建预览请求
            try {
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Surface previewSurface = mSurfaceHolder.getSurface();
                mPreviewRequestBuilder.addTarget(previewSurface);

                Log.d(TAG, String.format("创建预览请求: Surface有效=%b, 相机分辨率=%dx%d",
                        previewSurface.isValid(), mWidth, mHeight));

                // 设置自动对焦
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                // 设置自动曝光
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                
                // 特殊处理华为Pocket S设备
                if (isHuaweiPocketS()) {
                    Log.d(TAG, "华为Pocket S设备：设置预览旋转角度为0度");
                    // JPEG_ORIENTATION is set to 0 only on the device matched by isHuaweiPocketS.
                    mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
                }

                // 创建会话
                List<Surface> surfaces = Collections.singletonList(previewSurface);

                Log.d(TAG, "开始创建相机捕获会话");
                // 使用标记跟踪会话是否已配置
                final AtomicBoolean sessionConfigured = new AtomicBoolean(false);
                // This timeout only reports. After 3 s it fires an error event with -998 if
                // neither configure callback has run, and it leaves the device and permit
                // untouched.
                final Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!sessionConfigured.get()) {
                            Log.e(TAG, "创建相机会话超时");
                            Map<String, Object> params = new HashMap<>();
                            Map<String, Object> detail = new HashMap<>();
                            detail.put("code", -998);
                            detail.put("message", "创建相机会话超时");
                            params.put("detail", detail);
                            safeFireEvent("error", params);
                        }
                    }
                };
                mMainHandler.postDelayed(timeoutRunnable, 3000); // 3秒超时

                // 检查相机设备是否仍然有效
                if (mCameraDevice == null) {
                    // The device is read again just before createCaptureSession, because
                    // closeCamera on another thread can clear it while this method runs.
                    Log.e(TAG, "相机设备已变为空，取消会话创建");
                    mMainHandler.removeCallbacks(timeoutRunnable);
                    return;
                }

                mCameraDevice.createCaptureSession(surfaces,
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                Log.d(TAG, "相机会话配置成功");
                                mMainHandler.removeCallbacks(timeoutRunnable);
                                sessionConfigured.set(true);

                                // 检查相机设备是否仍然有效
                                if (mCameraDevice == null) {
                                    // A device cleared during configuration leaves the new session
                                    // unstored and without a repeating request.
                                    Log.e(TAG, "相机已关闭，忽略会话配置");
                                    return;
                                }

                                mCaptureSession = session;
                                try {
                                    // 开启预览
                                    CaptureRequest previewRequest = mPreviewRequestBuilder.build();
                                    // The repeating request is sent without a capture callback, so
                                    // frames go only to the preview surface.
                                    mCaptureSession.setRepeatingRequest(previewRequest,
                                            null, mBackgroundHandler);

                                    // 通知预览已开始
                                    Map<String, Object> params = new HashMap<>();
                                    Map<String, Object> detail = new HashMap<>();
                                    detail.put("width", mWidth);
                                    detail.put("height", mHeight);
                                    params.put("detail", detail);

                                    // 使用安全方法发送事件
                                    safeFireEvent("ready", params);
                                    Log.d(TAG, "相机预览开始，分辨率: " + mWidth + "x" + mHeight);
                                } catch (CameraAccessException e) {
                                    Log.e(TAG, "相机访问异常: " + e.getMessage(), e);

                                    // 使用安全方式发送错误事件
                                    Map<String, Object> params = new HashMap<>();
                                    Map<String, Object> detail = new HashMap<>();
                                    detail.put("code", -3);
                                    detail.put("message", "相机访问异常: " + e.getMessage());
                                    params.put("detail", detail);
                                    safeFireEvent("error", params);
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "相机会话已关闭: " + e.getMessage(), e);

                                    // 使用安全方式发送错误事件
                                    Map<String, Object> params = new HashMap<>();
                                    Map<String, Object> detail = new HashMap<>();
                                    detail.put("code", -4);
                                    detail.put("message", "相机状态错误: " + e.getMessage());
                                    params.put("detail", detail);
                                    safeFireEvent("error", params);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Log.e(TAG, "相机会话配置失败");
                                mMainHandler.removeCallbacks(timeoutRunnable);
                                sessionConfigured.set(true); // 标记为已处理，避免超时处理触发

                                // 使用安全方式发送错误事件
                                Map<String, Object> params = new HashMap<>();
                                Map<String, Object> detail = new HashMap<>();
                                detail.put("code", -1);
                                detail.put("message", "相机配置失败");
                                params.put("detail", detail);
                                safeFireEvent("error", params);
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {
                                Log.d(TAG, "相机会话已关闭");
                                super.onClosed(session);
                            }
                        }, mBackgroundHandler);
            } catch (IllegalStateException e) {
                Log.e(TAG, "相机创建请求异常: " + e.getMessage(), e);
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "创建相机预览异常: " + e.getMessage(), e);

            // 使用安全方式发送错误事件
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();
            detail.put("code", -3);
            detail.put("message", "相机访问异常: " + e.getMessage());
            params.put("detail", detail);
            safeFireEvent("error", params);
        } catch (IllegalStateException e) {
            Log.e(TAG, "相机已处于错误状态: " + e.getMessage(), e);

            // 使用安全方式发送错误事件
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();
            detail.put("code", -4);
            detail.put("message", "相机状态错误: " + e.getMessage());
            params.put("detail", detail);
            safeFireEvent("error", params);
        } catch (Exception e) {
            Log.e(TAG, "创建相机预览未知异常: " + e.getMessage(), e);

            // 使用安全方式发送错误事件
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();
            detail.put("code", -5);
            detail.put("message", "相机预览异常: " + e.getMessage());
            params.put("detail", detail);
            safeFireEvent("error", params);
        }
    }

    /**
     * Waits up to 2500 ms for the permit but goes on without it. It stops and closes the session,
     * closes the device, releases the recorder, clears the request builder and pauses 200 ms
     * before giving back a permit it obtained. It runs on the caller's thread, so main-thread
     * callers block for the wait and the pause.
     */
    private void closeCamera() {
        Log.d(TAG, "关闭相机");
        boolean lockAcquired = false;

        try {
            // 尝试获取信号量，但设置超时避免阻塞
            lockAcquired = mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS);

            // Without the permit the close still runs, and the finally block then releases
            // nothing.
            if (!lockAcquired) {
                Log.e(TAG, "关闭相机获取锁超时，强制继续");
            }

            if (mCaptureSession != null) {
                try {
                    Log.d(TAG, "关闭相机会话");
                    mCaptureSession.stopRepeating();
                    mCaptureSession.abortCaptures();
                } catch (CameraAccessException e) {
                    Log.e(TAG, "停止相机预览异常: " + e.getMessage());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "相机会话已关闭: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "关闭相机会话时发生未知异常: " + e.getMessage());
                } finally {
                    try {
                        if (mCaptureSession != null) {
                            mCaptureSession.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "关闭会话异常: " + e.getMessage());
                    } finally {
                        mCaptureSession = null;
                    }
                }
            }

            if (null != mCameraDevice) {
                try {
                    Log.d(TAG, "关闭相机设备");
                    mCameraDevice.close();
                } catch (Exception e) {
                    Log.e(TAG, "关闭相机设备异常: " + e.getMessage());
                } finally {
                    mCameraDevice = null;
                }
            }

            // Releasing the recorder here makes every close path also end a recording.
            // releaseMediaRecorder stops the recorder first if mIsRecording is still true.
            releaseMediaRecorder();

            // 清空预览请求构建器
            mPreviewRequestBuilder = null;
            
            // 确保系统有足够时间释放相机资源
            try {
                // 在释放锁之前等待系统清理相机资源
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "关闭相机时中断: " + e.getMessage());
            Thread.currentThread().interrupt();
        } finally {
            if (lockAcquired) {
                mCameraOpenCloseLock.release();
            }
        }
        Log.d(TAG, "相机完全关闭");
    }

    /**
     * Configures a new MediaRecorder in the order its state machine requires: sources, output
     * format, size, bitrate and frame rate, encoder, optional profile and level, audio settings,
     * output file, limits, orientation hint, then prepare. Any failure releases the recorder and
     * is rethrown as an IOException.
     */
    private void setupMediaRecorder() throws IOException {
        try {
            // 首先确保先释放之前的MediaRecorder
            releaseMediaRecorder();

            // The previous recorder is released before a new one is made, so only one recorder
            // holds the microphone and encoder at a time.
            mMediaRecorder = new MediaRecorder();

            // Sources have to be set before setOutputFormat. An IllegalStateException from
            // setAudioSource becomes an IOException that names the microphone permission.
            if (mRecordAudio) {
                // 设置音频源
                try {
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "设置音频源失败: " + e.getMessage());
                    throw new IOException("无法设置音频源，请检查麦克风权限: " + e.getMessage());
                }
            }
            // SURFACE means the video frames come from getSurface(), which startRecordingVideo
            // adds as a capture target.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // 通过setVideoSize直接指定输出尺寸
            mMediaRecorder.setVideoSize(mWidth, mHeight);

            mMediaRecorder.setVideoEncodingBitRate(mBitRate);
            mMediaRecorder.setVideoFrameRate(mFrameRate);

            // 设置视频编码器（H.265或H.264）
            if (mUseHevcEncoder) {
                // If setting HEVC throws, H.264 is set instead and the flag is cleared, so the
                // profile step below runs for it.
                try {
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.HEVC);
                    Log.d(TAG, "使用H.265/HEVC视频编码器");
                } catch (Exception e) {
                    Log.e(TAG, "不支持H.265/HEVC编码器，回退到H.264: " + e.getMessage());
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    mUseHevcEncoder = false;
                }
            } else {
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                Log.d(TAG, "使用H.264/AVC视频编码器");
            }

            // 使用反射设置H.264编码配置文件（仅H.264）
            if (!mUseHevcEncoder) {
                try {
                    Class<?> mediaRecorderClass = Class.forName("android.media.MediaRecorder");
                    Method setVideoEncodingProfileLevelMethod = mediaRecorderClass.getMethod(
                            "setVideoEncodingProfileLevel", int.class, int.class);
                    // 使用H.264 Baseline Profile，Level取能承载当前分辨率、帧率和比特率的最低级别（从Level 3起）
                    int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                    // 每行: 每帧最大宏块数, 每秒最大宏块数, 最大比特率(kbps), Level
                    int[][] levels = {
                            {1620, 40500, 10000, MediaCodecInfo.CodecProfileLevel.AVCLevel3},
                            {3600, 108000, 14000, MediaCodecInfo.CodecProfileLevel.AVCLevel31},
                            {5120, 216000, 20000, MediaCodecInfo.CodecProfileLevel.AVCLevel32},
                            {8192, 245760, 20000, MediaCodecInfo.CodecProfileLevel.AVCLevel4},
                            {8192, 245760, 50000, MediaCodecInfo.CodecProfileLevel.AVCLevel41},
                            {8704, 522240, 50000, MediaCodecInfo.CodecProfileLevel.AVCLevel42},
                            {22080, 589824, 135000, MediaCodecInfo.CodecProfileLevel.AVCLevel5},
                            {36864, 983040, 240000, MediaCodecInfo.CodecProfileLevel.AVCLevel51}};
                    // Counts 16x16 macroblocks per frame with ceiling division. Example: 1280x720
                    // gives 80*45 = 3600 macroblocks, 108000 per second at 30 fps and 1500 kbps at
                    // the default bitrate. Level 3 fails on 3600 > 1620, so Level 3.1 is chosen.
                    int frameMbs = ((mWidth + 15) / 16) * ((mHeight + 15) / 16);
                    // Level 5.2 stays when no row fits. For example, 3840x2160 gives 240*135 =
                    // 32400 macroblocks, and at 60 fps that is 1944000 per second, above every
                    // rate in the table.
                    int level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
                    for (int[] limit : levels) {
                        // Rows run from the lowest level, and the first row where frame size,
                        // macroblock rate and bitrate all fit wins. The rate product is computed
                        // as a long.
                        if (frameMbs <= limit[0] && (long) frameMbs * mFrameRate <= limit[1]
                                && mBitRate / 1000 <= limit[2]) {
                            level = limit[3];
                            break;
                        }
                    }
                    // A failure of the reflected call, for example a platform without the method,
                    // is only logged, and the encoder keeps its default profile and level.
                    setVideoEncodingProfileLevelMethod.invoke(mMediaRecorder, profile, level);
                    Log.d(TAG, "使用反射设置H.264编码配置文件成功");
                } catch (Exception e) {
                    Log.w(TAG, "设置H.264编码配置文件失败: " + e.getMessage());
                }
            }

            // 尝试通过反射设置比特率和捕获率
            try {
                // setVideoEncodingBitRate is applied a second time through reflection, and
                // setCaptureRate is set to the frame rate. A failure here is only logged.
                MediaRecorder.class.getMethod("setVideoEncodingBitRate", int.class)
                        .invoke(mMediaRecorder, mBitRate);

                MediaRecorder.class.getMethod("setCaptureRate", double.class)
                        .invoke(mMediaRecorder, (double) mFrameRate);

                Log.d(TAG, "设置捕获率: " + mFrameRate);
            } catch (Exception e) {
                Log.w(TAG, "设置捕获率失败: " + e.getMessage());
            }

            // 仅当需要录制音频时设置音频参数
            if (mRecordAudio) {
                try {
                    mMediaRecorder.setAudioEncodingBitRate(mAudioBitRate);
                    mMediaRecorder.setAudioSamplingRate(mAudioSampleRate);
                    mMediaRecorder.setAudioChannels(mAudioChannels);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    Log.d(TAG, "设置音频参数: 比特率=" + mAudioBitRate + ", 采样率=" + mAudioSampleRate + ", 通道数=" + mAudioChannels);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "设置音频参数失败: " + e.getMessage());
                    throw new IOException("无法设置音频编码参数: " + e.getMessage());
                }
            }

            // The output path is set after the format. startRecording has already tried to create
            // its parent directory.
            mMediaRecorder.setOutputFile(mVideoFilePath);

            // 设置最大文件大小和持续时间
            if (mMaxFileSize > 0) {
                mMediaRecorder.setMaxFileSize(mMaxFileSize);
            }

            if (mMaxDuration > 0) {
                mMediaRecorder.setMaxDuration(mMaxDuration);
            }

            // 设置方向 - 根据用户配置或自动计算
            int videoOrientation = mVideoOrientation;
            // A non-negative value from setCameraConfig is passed on as it is; only a negative
            // value triggers the calculation below.
            if (videoOrientation < 0) {
                // 没有用户指定方向，自动计算
                Context context = getHostView().getContext();
                // The display rotation is read from the host view's context each time a recording
                // is prepared.
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();

                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
                // The sensor orientation is read for mCameraId, the camera chosen by the latest
                // openCamera.
                int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // 根据屏幕方向计算视频方向
                int degrees = 0;
                // A rotation outside the four constants leaves degrees at 0.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                // 结合传感器方向和用户选择的模式
                if ("portrait".equals(mOrientationMode)) {
                    // 强制竖屏录制
                    videoOrientation = sensorOrientation % 360;
                } else if ("landscape".equals(mOrientationMode)) {
                    // 强制横屏录制
                    videoOrientation = (sensorOrientation + 90) % 360;
                } else {
                    // 自动模式，根据设备方向调整
                    videoOrientation = (sensorOrientation - degrees + 360) % 360;
                }

                // 如果是前置相机，设备旋转方向相反（传感器方向不变）
                if (mUseFrontCamera) {
                    // Worked numbers: with sensor 90, auto mode gives 90 at rotation 0, 0 at
                    // rotation 90 and 180 at rotation 270. Portrait gives 90 and landscape gives
                    // 180. For the front camera the display rotation is added instead of
                    // subtracted: with sensor 270, auto gives 270 at rotation 0 and 0 at rotation
                    // 90, portrait gives 270 and landscape gives 180.
                    videoOrientation = (2 * sensorOrientation - videoOrientation + 360) % 360;
                }
            }

            // setOrientationHint records a rotation in the MP4 for players to apply; the encoded
            // frames themselves are not rotated.
            mMediaRecorder.setOrientationHint(videoOrientation);
            Log.d(TAG, "设置视频方向: " + videoOrientation + "度");

            // 准备录制

            try {
                // prepare has to succeed before getSurface can be used. A failing prepare is
                // released here and then wrapped again by the outer catch.
                mMediaRecorder.prepare();
                Log.d(TAG, "MediaRecorder准备完成");
            } catch (IOException e) {
                Log.e(TAG, "MediaRecorder准备失败: " + e.getMessage());
                releaseMediaRecorder();
                throw e;
            }
        } catch (Exception e) {
            Log.e(TAG, "设置MediaRecorder失败: " + e.getMessage(), e);
            releaseMediaRecorder();
            throw new IOException("MediaRecorder配置失败: " + e.getMessage(), e);
        }
    }

    private void startRecordingVideo() {
        // Recording reuses no live session. It closes the preview camera, prepares the recorder,
        // then reopens the same camera ID with a session that feeds both the preview surface and
        // the recorder surface. The method returns before recording starts. A recorder that can't
        // be prepared is thrown on to startRecording; otherwise the outcome reaches JS only through
        // the recordStart or error events.
        Log.d(TAG, "开始录制视频");

        // The holder is required because its surface is the first session target. Both checks run
        // before anything is closed.
        if (null == mCameraDevice || null == mSurfaceHolder) {
            Log.e(TAG, "相机或Surface无效，无法录制视频");
            return;
        }

        try {
            // 首先关闭当前相机预览
            closeCamera();

            // 准备录制环境
            startBackgroundThread();
            // The recorder is prepared while the camera is closed and before the permit is taken.
            // An IOException therefore leaves the camera closed until the catch below reopens the
            // preview.
            setupMediaRecorder();

            final CameraManager manager = (CameraManager) getHostView().getContext().getSystemService(Context.CAMERA_SERVICE);
            // Waits up to 5000 ms on the calling thread. The permit taken here is given back by
            // whichever device callback runs, or by the SecurityException catch.
            if (!mCameraOpenCloseLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("获取相机超时");
            }

            try {
                // 重新打开相机用于录制
                manager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        Log.d(TAG, "录制模式：相机已打开");
                        mCameraOpenCloseLock.release();
                        // mIsRecording is still false at this point. It turns true only after
                        // MediaRecorder.start returns in onConfigured.
                        mCameraDevice = camera;

                        try {
                            // 创建录制请求构建器
                            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                            // 获取Surface
                            Surface previewSurface = mSurfaceHolder.getSurface();
                            // The recorder surface exists only because setupMediaRecorder has
                            // already called prepare.
                            Surface recorderSurface = mMediaRecorder.getSurface();

                            // 添加目标
                            mPreviewRequestBuilder.addTarget(previewSurface);
                            mPreviewRequestBuilder.addTarget(recorderSurface);

                            // 创建会话
                            List<Surface> surfaces = new ArrayList<>();
                            surfaces.add(previewSurface);
                            surfaces.add(recorderSurface);

                            Log.d(TAG, "开始创建录制会话");
                            // The session callbacks run on mBackgroundHandler, and so does the
                            // repeating request.
                            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    Log.d(TAG, "录制会话配置成功");
                                    mCaptureSession = session;

                                    // CONTINUOUS_VIDEO is set on the TEMPLATE_RECORD builder just
                                    // before it is built.
                                    try {
                                        // 设置录制参数
                                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                                        
                                        // 特殊处理华为Pocket S录制模式
                                        if (isHuaweiPocketS()) {
                                            Log.d(TAG, "华为Pocket S录制模式：设置预览旋转角度为0度");
                                            mPreviewRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
                                        }

                                        // 开始预览
                                        CaptureRequest request = mPreviewRequestBuilder.build();
                                        // The repeating request is sent before
                                        // MediaRecorder.start, so the recorder's first frames come
                                        // from this session.
                                        mCaptureSession.setRepeatingRequest(request, null, mBackgroundHandler);

                                        // 启动MediaRecorder
                                        Log.d(TAG, "启动MediaRecorder");
                                        mMediaRecorder.start();
                                        mIsRecording = true;
                                        // 发送开始录制事件
                                        Map<String, Object> params = new HashMap<>();
                                        Map<String, Object> detail = new HashMap<>();
                                        detail.put("path", mVideoFilePath);
                                        params.put("detail", detail);
                                        safeFireEvent("recordStart", params);
                                        Log.d(TAG, "视频录制开始: " + mVideoFilePath);
                                    } catch (CameraAccessException e) {
                                        Log.e(TAG, "相机访问异常: " + e.getMessage(), e);
                                        // mIsRecording is still false when this runs, so
                                        // stopRecordingVideo skips stop, releases the recorder,
                                        // closes the camera, reopens the preview and fires no
                                        // recordComplete.
                                        stopRecordingVideo(true);

                                        // 发送错误事件
                                        Map<String, Object> params = new HashMap<>();
                                        Map<String, Object> detail = new HashMap<>();
                                        detail.put("code", -2);
                                        detail.put("message", "录制过程中相机访问异常: " + e.getMessage());
                                        params.put("detail", detail);
                                        safeFireEvent("error", params);
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    Log.e(TAG, "录制会话配置失败");
                                    releaseMediaRecorder();

                                    // 发送错误事件
                                    Map<String, Object> params = new HashMap<>();
                                    Map<String, Object> detail = new HashMap<>();
                                    detail.put("code", -1);
                                    detail.put("message", "录制配置失败");
                                    params.put("detail", detail);
                                    safeFireEvent("error", params);
                                }
                            }, mBackgroundHandler);
                        } catch (Exception e) {
                            // A failure while building the request or session closes the device
                            // and releases the recorder, and only a log line reports it.
                            Log.e(TAG, "录制会话创建异常: " + e.getMessage(), e);
                            if (mCameraDevice != null) {
                                mCameraDevice.close();
                                mCameraDevice = null;
                            }
                            releaseMediaRecorder();
                        }
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        Log.d(TAG, "录制模式：相机已断开");
                        mCameraOpenCloseLock.release();
                        if (camera != null) {
                            camera.close();
                        }
                        mCameraDevice = null;
                        // The recorder is released and no event is fired on a disconnect.
                        releaseMediaRecorder();
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        Log.e(TAG, "录制模式：相机打开错误: " + error);
                        mCameraOpenCloseLock.release();
                        if (camera != null) {
                            camera.close();
                        }
                        mCameraDevice = null;
                        releaseMediaRecorder();

                        // 发送错误事件
                        Map<String, Object> params = new HashMap<>();
                        Map<String, Object> detail = new HashMap<>();
                        detail.put("code", error);
                        detail.put("message", "录制时相机错误: " + getErrorMessage(error));
                        params.put("detail", detail);
                        safeFireEvent("error", params);
                    }
                }, mBackgroundHandler);
            } catch (SecurityException e) {
                // A SecurityException from openCamera gives back the permit taken above and is
                // only logged.
                Log.e(TAG, "没有相机权限: " + e.getMessage(), e);
                mCameraOpenCloseLock.release();
            }
        } catch (CameraAccessException | IOException e) {
            // The recorder is released and the preview reopens. The failure goes on to
            // startRecording, which answers -3. The two paths below only log, and the camera
            // stays closed.
            Log.e(TAG, "设置录制视频异常: " + e.getMessage(), e);
            releaseMediaRecorder();
            openCameraWithDimensions(mWidth, mHeight);
            throw new RuntimeException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Log.e(TAG, "录制过程被中断: " + e.getMessage(), e);
            releaseMediaRecorder();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "录制未知异常: " + e.getMessage(), e);
            releaseMediaRecorder();
        }
    }

    /**
     * Clears mIsRecording before stopping, so releaseMediaRecorder, reached both here and through
     * closeCamera, does not call stop a second time. reopenPreview is true for stopRecording, a
     * large surface change and a failure inside a recording, and false for pause, destroy and
     * surface loss.
     */
    private void stopRecordingVideo(boolean reopenPreview) {
        Log.d(TAG, "停止录制视频");

        boolean wasRecording = mIsRecording;
        mIsRecording = false;

        if (mMediaRecorder != null && wasRecording) {
            try {
                // 在录制未开始或状态不正确时，直接停止可能会抛出异常
                Log.d(TAG, "停止MediaRecorder");
                // stop throws a RuntimeException when no valid data was recorded, for example
                // right after start. It is logged, and the recorder is still released below.
                mMediaRecorder.stop();
                Log.d(TAG, "MediaRecorder停止成功");
            } catch (RuntimeException e) {
                Log.w(TAG, "停止录制异常，可能录制时间太短: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "没有进行中的录制，跳过停止操作");
        }

        releaseMediaRecorder();

        // Closing tears down the two-surface recording session, so the reopened preview gets a
        // single-surface one.
        closeCamera();

        // 重新启动相机预览（页面暂停、销毁或Surface销毁时不重新打开，由恢复或Surface创建时打开）
        if (reopenPreview) {
            startBackgroundThread();
            openCameraWithDimensions(mWidth, mHeight);
        }

        // recordComplete fires only when a recording was running. It comes after the reopen has
        // started, with the same path that recordStart reported.
        if (wasRecording) {
            // 发送录制完成事件
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();
            detail.put("path", mVideoFilePath);
            params.put("detail", detail);
            safeFireEvent("recordComplete", params);

            Log.d(TAG, "视频录制结束: " + mVideoFilePath);
        }
    }

    /**
     * Stops only when mIsRecording is set, then resets, releases and drops the reference. With no
     * recorder it does nothing, so the repeated calls along the close paths have no effect after
     * the first.
     */
    private void releaseMediaRecorder() {
        Log.d(TAG, "释放MediaRecorder资源");

        if (null != mMediaRecorder) {
            try {
                if (mIsRecording) {
                    Log.d(TAG, "正在录制中，先停止录制");
                    mMediaRecorder.stop();
                    mIsRecording = false;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "停止MediaRecorder异常(可能未开始录制): " + e.getMessage());
            } finally {
                try {
                    mMediaRecorder.reset();
                    mMediaRecorder.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放MediaRecorder异常: " + e.getMessage());
                }

                mMediaRecorder = null;
            }
        }
    }

    /**
     * Sets mCameraId to null, then to the first ID whose LENS_FACING matches the wanted side. IDs
     * without a facing value, and external cameras, are passed over. A CameraAccessException ends
     * the search with mCameraId still null, since a match breaks the loop.
     */
    private void setupCameraId(CameraManager manager, String[] cameraIds) {
        mCameraId = null;
        try {
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (facing == null) {
                    continue;
                }

                if (mUseFrontCamera && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    mCameraId = id;
                    Log.d(TAG, "找到前置相机: " + id);
                    break;
                } else if (!mUseFrontCamera && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = id;
                    Log.d(TAG, "找到后置相机: " + id);
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "获取相机特性失败: " + e.getMessage());
        }
    }

    /**
     * Every call quits and joins the running thread first, so device callbacks for any camera
     * opened after this arrive on the new thread.
     */
    private void startBackgroundThread() {
        // 已有后台线程时先停止
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages that are already due finish and drops delayed ones, and join waits
     * for the thread to end. The fields are set to null even when the join is interrupted.
     */
    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "停止后台线程异常: " + e.getMessage());
            } finally {
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }
        }
    }

    // 以下是权限检查方法
    private boolean checkCameraPermission() {
        // Each of the three checks returns false when the host view or its context is missing, and
        // setCameraConfig reports that as a denied permission.
        if (getHostView() != null && getHostView().getContext() != null) {
            return ContextCompat.checkSelfPermission(getHostView().getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    private boolean checkStoragePermission() {
        if (getHostView() != null && getHostView().getContext() != null) {
            Context context = getHostView().getContext();
            
            // Android 11+ (API 30+) 检查是否拥有 MANAGE_EXTERNAL_STORAGE 权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30, all-files access counts, and so do the ordinary read and write
                // grants checked below.
                if (Environment.isExternalStorageManager()) {
                    return true;
                }
            }
            // 检查传统存储权限
            boolean readGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writeGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Both grants are required; either one alone returns false.
            return readGranted && writeGranted;
        }
        return false;
    }

    private boolean checkAudioPermission() {
        if (getHostView() != null && getHostView().getContext() != null) {
            return ContextCompat.checkSelfPermission(getHostView().getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    // 打开相机（尺寸参数未使用，使用当前配置的分辨率）
    private void openCameraWithDimensions(int width, int height) {
        // Both callback methods are empty, so the result of these opens reaches JS only through
        // the cameraOpened, cameraDisconnected and error events from openCamera and the ready
        // event from the session.
        openCamera(new CameraCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    // 相机回调接口
    private interface CameraCallback {
        /**
         * Result channel of openCamera. onError receives the text in which fastOpenCamera and
         * openCameraWithRetry search for the permission and timeout words.
         */
        void onSuccess();

        void onError(String error);
    }

    // 暴露的API方法
    @UniJSMethod(uiThread = true)
    public void startRecording(String savePath, final UniJSCallback callback) {
        // Codes: -1 when no camera is open, -2 when already recording, -4 for an empty path, -3
        // when an exception is thrown, a recorder that can't be prepared included. Code 0 only
        // means the attempt was started. recordStart or error reports the real result.
        try {
            // 检查相机是否已打开
            if (mCameraDevice == null) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -1);
                    result.put("message", "相机未打开，请先调用 setCameraConfig");
                    callback.invoke(result);
                }
                return;
            }

            // 检查是否已经在录制中
            if (mIsRecording) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -2);
                    result.put("message", "已经在录制中");
                    callback.invoke(result);
                }
                return;
            }

            // 验证文件路径
            if (savePath == null || savePath.trim().isEmpty()) {
                // A path of only spaces counts as empty. Any other path is used as given, without
                // trimming.
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -4);
                    result.put("message", "视频路径不能为空");
                    callback.invoke(result);
                }
                return;
            }

            // 设置视频文件路径
            mVideoFilePath = savePath;
            // 确保父目录存在
            File parentDir = new File(mVideoFilePath).getParentFile();
            // A failed mkdirs is only logged, and recording still goes ahead with the same path.
            if (parentDir != null && !parentDir.exists()) {
                boolean ok = parentDir.mkdirs();
                if (!ok) {
                    Log.w(TAG, "无法创建视频目录: " + parentDir.getAbsolutePath());
                }
            }
            Log.d(TAG, "设置视频录制路径: " + mVideoFilePath);


            // 开始录制
            startRecordingVideo();

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "开始录制");
                result.put("path", mVideoFilePath);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "开始录制异常: " + e.getMessage(), e);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -3);
                result.put("message", "开始录制失败: " + e.getMessage());
                callback.invoke(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopRecording(final UniJSCallback callback) {
        try {
            // Only mIsRecording is checked. A call after startRecording answered 0 but before
            // recordStart fired therefore answers -1.
            if (!mIsRecording) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", -1);
                    result.put("message", "没有正在进行的录制");
                    callback.invoke(result);
                }
                return;
            }

            // Stops the recorder, closes the camera, starts the preview reopen and fires
            // recordComplete, all before this callback answers.
            stopRecordingVideo(true);

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "停止录制成功");
                result.put("path", mVideoFilePath);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "停止录制异常: " + e.getMessage(), e);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", -2);
                result.put("message", "停止录制失败: " + e.getMessage());
                callback.invoke(result);
            }
        }
    }
}
