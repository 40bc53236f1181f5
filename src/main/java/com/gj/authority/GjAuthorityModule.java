/*
 * Lets a uni-app JavaScript page check and request camera, microphone and storage permissions, and
 * ask whether airplane mode is on. Every answer goes back through a JS callback as a JSON object
 * from createResult, holding code, message and a boolean data field. Check methods answer at once.
 * Request methods answer at once if access is already held; otherwise they store the callback in a
 * field for that permission and open a system dialog or settings screen. The matching result hook,
 * found by request code, later answers that stored callback and clears it. Each field holds one
 * pending callback, so a second request of the same kind made before the answer replaces the
 * first.
 */
package com.gj.authority;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Runs as a uni-app module, so it reaches the host Context through mUniSDKInstance and receives
 * the host's permission and activity results through the overridden hooks at the end.
 */
public class GjAuthorityModule extends UniModule {
    
    // 请求码
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_MICROPHONE_PERMISSION = 1002;
    /**
     * The request codes must stay distinct because the result hooks route on them alone. Code 1003
     * serves both storage paths: the runtime dialog below Android 11 and the settings screen on
     * Android 11+.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1003;
    
    // 用于存储回调
    private UniJSCallback mCameraCallback;
    /**
     * A pending request callback is non-null only between starting a request and its result being
     * handled. Null means there is nothing to answer.
     */
    private UniJSCallback mMicrophoneCallback;
    private UniJSCallback mStorageCallback;
    
    /**
     * 检测相机权限（UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = true)
    public void checkCameraPermission(UniJSCallback callback) {
        // With no callback there is nowhere to report, so the method returns silently. Every
        // public method here starts with the same guard.
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                // Code -2 marks a failure to check, so false in data here does not mean the
                // permission was denied.
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            boolean hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            
            // Code 0 is returned whether or not the permission is held; the caller must read data
            // for the answer.
            callback.invoke(createResult(0, "检测成功", hasPermission));
            
        } catch (Exception e) {
            callback.invoke(createResult(-2, "检测权限时发生错误: " + e.getMessage(), false));
        }
    }
    
    /**
     * 申请相机权限（UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = true)
    public void requestCameraPermission(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            // ActivityCompat.requestPermissions needs an Activity, so a plain Context is rejected
            // before any callback is stored.
            if (!(context instanceof Activity)) {
                callback.invoke(createResult(-2, "上下文不是Activity实例", false));
                return;
            }
            
            Activity activity = (Activity) context;
            
            // 保存回调
            mCameraCallback = callback;
            
            // 检查是否已有权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) 
                == PackageManager.PERMISSION_GRANTED) {
                // When access is already held, the answer is sent synchronously and the stored
                // callback is cleared, so a later permission result does not call it a second
                // time.
                callback.invoke(createResult(0, "已拥有权限", true));
                mCameraCallback = null;
                return;
            }
            
            // 申请权限
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            // The call returns at once. The user's choice arrives later in
            // onRequestPermissionsResult with request code 1001, which answers mCameraCallback.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CAMERA_PERMISSION);
            
        } catch (Exception e) {
            // The callback may already be stored when this fails, so it is cleared so that no
            // later result answers it again.
            callback.invoke(createResult(-2, "请求权限时发生错误: " + e.getMessage(), false));
            mCameraCallback = null;
        }
    }
    
    /**
     * 检测麦克风权限（UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = true)
    public void checkMicrophonePermission(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            // Same flow as checkCameraPermission, but for RECORD_AUDIO.
            boolean hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            
            callback.invoke(createResult(0, "检测成功", hasPermission));
            
        } catch (Exception e) {
            callback.invoke(createResult(-2, "检测权限时发生错误: " + e.getMessage(), false));
        }
    }
    
    /**
     * 申请麦克风权限（UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = true)
    public void requestMicrophonePermission(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            if (!(context instanceof Activity)) {
                callback.invoke(createResult(-2, "上下文不是Activity实例", false));
                return;
            }
            
            Activity activity = (Activity) context;
            
            // 保存回调
            mMicrophoneCallback = callback;
            
            // 检查是否已有权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) 
                == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(createResult(0, "已拥有权限", true));
                mMicrophoneCallback = null;
                return;
            }
            
            // 申请权限
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            // Answered later in onRequestPermissionsResult under code 1002.
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_MICROPHONE_PERMISSION);
            
        } catch (Exception e) {
            callback.invoke(createResult(-2, "请求权限时发生错误: " + e.getMessage(), false));
            mMicrophoneCallback = null;
        }
    }
    
    /**
     * 检测存储权限（UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = true)
    public void checkStoragePermission(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            boolean hasPermission = false;
            
            // Android 11+ (API 30+) 需要 MANAGE_EXTERNAL_STORAGE 权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, only all-files access counts. Granted
                // READ/WRITE_EXTERNAL_STORAGE alone still yields false.
                hasPermission = Environment.isExternalStorageManager();
            } else {
                // Android 11 以下检查读写权限
                boolean readPermission = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED;
                boolean writePermission = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED;
                // Below API 30 both permissions are required. For example, read granted and write
                // denied gives false.
                hasPermission = readPermission && writePermission;
            }
            
            callback.invoke(createResult(0, "检测成功", hasPermission));
            
        } catch (Exception e) {
            callback.invoke(createResult(-2, "检测权限时发生错误: " + e.getMessage(), false));
        }
    }
    
    /**
     * 申请存储权限（UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = true)
    public void requestStoragePermission(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            if (!(context instanceof Activity)) {
                callback.invoke(createResult(-2, "上下文不是Activity实例", false));
                return;
            }
            
            Activity activity = (Activity) context;
            
            // 保存回调
            mStorageCallback = callback;
            
            // Android 11+ 需要特殊处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // All-files access cannot be requested through a runtime dialog, so the only path
                // when it is missing is the settings screen below.
                if (Environment.isExternalStorageManager()) {
                    callback.invoke(createResult(0, "已拥有权限", true));
                    mStorageCallback = null;
                    return;
                }
                
                // 跳转到设置页面让用户授予权限
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package: URI opens this app's own page in the all-files-access settings.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // The outcome arrives in onActivityResult, not onRequestPermissionsResult, and
                    // is read from the real permission state there rather than from the result
                    // code.
                    activity.startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
                } catch (Exception e) {
                    // 如果无法跳转到特定页面，跳转到通用存储权限设置页面
                    Intent intent = new Intent();
                    // If the per-app screen cannot be started, this opens the general
                    // all-files-access list with no package data. It uses the same request code,
                    // so onActivityResult handles it the same way.
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    activity.startActivityForResult(intent, REQUEST_STORAGE_PERMISSION);
                }
            } else {
                // Android 11 以下申请读写权限
                boolean readPermission = ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.READ_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED;
                boolean writePermission = ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    == PackageManager.PERMISSION_GRANTED;
                
                if (readPermission && writePermission) {
                    callback.invoke(createResult(0, "已拥有权限", true));
                    mStorageCallback = null;
                    return;
                }
                
                String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Both permissions are requested together in this order.
                // onRequestPermissionsResult relies on that order, reading index 0 as read and
                // index 1 as write.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_STORAGE_PERMISSION);
            }
            
        } catch (Exception e) {
            callback.invoke(createResult(-2, "请求权限时发生错误: " + e.getMessage(), false));
            mStorageCallback = null;
        }
    }
    
    /**
     * 判断是否开启飞行模式（非UI线程方法）
     * @param callback 结果回调 {code: 状态码, message: 消息, data: boolean}
     */
    @UniJSMethod(uiThread = false)
    public void isAirplaneModeOn(UniJSCallback callback) {
        // This runs off the UI thread because it only reads a settings value and shows no UI.
        if (callback == null) {
            return;
        }
        
        try {
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                callback.invoke(createResult(-2, "获取上下文失败", false));
                return;
            }
            
            // If the setting is absent, the default is 0 (off). Any non-zero stored value counts
            // as on.
            boolean isAirplaneModeOn = Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            
            callback.invoke(createResult(0, "检测成功", isAirplaneModeOn));
            
        } catch (Exception e) {
            callback.invoke(createResult(-2, "检测飞行模式时发生错误: " + e.getMessage(), false));
        }
    }
    
    /**
     * 创建返回结果对象
     */
    private JSONObject createResult(int code, String message, boolean data) {
        // Builds the object every callback receives. For example, createResult(0, "授权成功", true)
        // gives {"code":0,"message":"授权成功","data":true}. Fastjson converts it for the JS side.
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
    
    /**
     * 给 uni 回传权限申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code decides which stored callback to answer. Codes not listed here, such as
        // those from other modules, fall through untouched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                if (mCameraCallback != null) {
                    // An empty grantResults array, which the system returns for an interrupted
                    // request, is treated as a denial. Denial is still reported with code 0 and
                    // data false.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mCameraCallback.invoke(createResult(0, "授权成功", true));
                    } else {
                        mCameraCallback.invoke(createResult(0, "用户拒绝授权", false));
                    }
                    // Clearing the field after answering ensures each request's callback is
                    // invoked only once.
                    mCameraCallback = null;
                }
                break;
            }
            case REQUEST_MICROPHONE_PERMISSION: {
                if (mMicrophoneCallback != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mMicrophoneCallback.invoke(createResult(0, "授权成功", true));
                    } else {
                        mMicrophoneCallback.invoke(createResult(0, "用户拒绝授权", false));
                    }
                    mMicrophoneCallback = null;
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION: {
                if (mStorageCallback != null) {
                    boolean granted = false;
                    // Both entries must be granted. For example, [GRANTED, DENIED] gives false,
                    // and a one-element [GRANTED] also gives false because index 1 is missing.
                    if (grantResults.length > 0) {
                        // Android 11 以下：检查读写权限
                        granted = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                                  (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    }
                    if (granted) {
                        mStorageCallback.invoke(createResult(0, "授权成功", true));
                    } else {
                        mStorageCallback.invoke(createResult(0, "用户拒绝授权", false));
                    }
                    mStorageCallback = null;
                }
                break;
            }
        }
    }
    
    /**
     * Activity 结果回调（用于Android 11+的存储权限申请）
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On Android 11+, storage requests return here after the settings screen closes, whatever
        // the user did there.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (mStorageCallback != null) {
                // 重新检查权限状态
                checkStoragePermission(mStorageCallback);
                // checkStoragePermission does not touch the field, so it is cleared here to stop a
                // repeated activity result from answering the same callback again.
                mStorageCallback = null;
            }
        }
    }
}
