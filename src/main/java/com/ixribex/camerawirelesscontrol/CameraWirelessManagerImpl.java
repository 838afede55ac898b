/*
 * Bridges the app to one camera connection: it drives a DiscoveryManager, creates one
 * NativeCameraControl per connection, forwards requests to it and relays its events to a single
 * CameraEventListener. The cameraControl field holds the connection state. connect sets it, and
 * disconnect, a failed onConnectResult and onDisconnectResult clear it. Events from the camera
 * control are each handed to a new thread before reaching the listener, so their delivery order is
 * not fixed. A Fuji camera discovered more than six seconds earlier is first rediscovered under a
 * 20-second timer, and the connection is made once it is seen again.
 */
package com.ixribex.camerawirelesscontrol;

import android.content.Context;
import android.util.Log;

import com.ixribex.camerawirelesscontrol.ptpip.NativeCameraControl;

import device.discovery.DeviceInfo2;
import device.discovery.DiscoveryManager;
import file.RemoteFile;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 相机无线连接模块实现类，上层应用层直接调用对应接口达成功能
 */
public class CameraWirelessManagerImpl implements TsCameraWirelessManager, DiscoveryManager.DiscoveryListener, NativeCameraControl.CameraEventListener {
    /**
     * Created once in the constructor with this object as its listener, so discovery results
     * arrive at onCameraDiscovered and onCameraDisappears.
     */
    public final DiscoveryManager discoverer;
    final public static String TAG = "CameraWirelessManager";
    /**
     * Compared against DeviceInfo2.vendorId. A discovered camera with either vendor ID stops
     * discovery for that vendor, and only this Fuji ID triggers rediscovery in connect.
     */
    final public static int FUJI_VENDOR_ID = 0x04CB;
    final public static int OTHER_VENDOR_ID = 0x25FB;
    /**
     * Filled in the static block from SocketErrorCode.allValues(). onVendorReturn looks up raw
     * socket error numbers here and falls back to UnKnow, e.g. 3 gives JoinMulticastFailed and 42
     * gives UnKnow.
     */
    final public static Map<Integer, SocketErrorCode> NETWORK_ERROR_MAP = new HashMap<Integer, SocketErrorCode>();
    /**
     * Filled in the static block from ErrorCode.allValues(), keyed by getValue().
     */
    final public static Map<Integer, ErrorCode> ERROR_MAP = new HashMap<Integer, ErrorCode>();

    // 连接状态相关
    public volatile NativeCameraControl cameraControl = null;
    /**
     * Last camera passed to a real connect attempt. It is kept after disconnect and reported to
     * the listener with both connect and disconnect results.
     */
    public DeviceInfo2 connectingCamera = null;
    /**
     * True only while connect waits for a Fuji rediscovery. It is cleared when the camera is seen
     * again, when the timer fires, or when disconnect cancels the wait.
     */
    public boolean autoConnecting = false;
    /**
     * Holds the pending Fuji rediscovery timer; runDelayed replaces it and cancelTimer clears it.
     */
    public Timer timer;

    // 全局相机事件回调接口
    public CameraEventListener listener = null;

    static {
        for (SocketErrorCode err: SocketErrorCode.allValues()) {
            NETWORK_ERROR_MAP.put(err.getValue(), err);
        }

        for (ErrorCode err: ErrorCode.allValues()) {
            ERROR_MAP.put(err.getValue(), err);
        }
    }

    /**
     *  唯一构造函数，由 Instance holder对象调用
     * @param context app context
     */
    public CameraWirelessManagerImpl(Context context) {
        discoverer = new DiscoveryManager(context, this);
    }

    /**
     * 开始相机发现
     */
    public void startDiscovery() {
        // Starts every discoverer unless all are already enabled, so startAll is still called when
        // only some are running.
        if (discoverer != null && !discoverer.isAllEnabled()) {
            discoverer.startAll();
        } else {
            Log.d(TAG, "camera discoverer already start ");
        }
    }

    /**
     * 关闭相机发现
     */
    public void stopDiscovery() {
        // Stops every discoverer unless all are already disabled, so a partly running set is
        // stopped as well.
        if (discoverer != null && !discoverer.isAllDisabled()) {
            discoverer.stopAll();
        } else {
            Log.d(TAG, "camera discoverer already stop ");
        }
    }

    /**
     * 连接相机。富士相机发现时间过久时先重新发现，发现后自动连接
     */
    public synchronized void connect(DeviceInfo2 info) {
        Log.i(TAG, "camera connect info:" + info.describe());
        // A second connect while a control exists is ignored; the caller must disconnect first.
        if (cameraControl == null) {
            if (info.vendorId == FUJI_VENDOR_ID) {
                Instant now = Instant.now();
                // Whole seconds since the info was discovered. E.g. a camera found 10 s ago gives
                // 10, which exceeds 6 and takes the rediscovery path, while 6 s still connects
                // directly.
                long elapsed = Duration.between(info.discoverTimestamp, now).getSeconds();
                if (elapsed > 6.0) {
                    Log.d(TAG, "fuji maybe detect elapsed after " + elapsed + "s, restart detect");
                    // Restarts Fuji discovery only. onCameraDiscovered then sees autoConnecting
                    // and calls connect again with the info it reports.
                    discoverer.start(FUJI_VENDOR_ID);
                    autoConnecting = true;
                    // Cancels any earlier timer before runDelayed overwrites the field, so only
                    // one timeout is pending.
                    cancelTimer();
                    // If no Fuji camera is reported within 20 seconds, onFujiDetectTimeout ends
                    // the attempt and reports ConnectTimeout.
                    runDelayed(20000, () -> onFujiDetectTimeout(info));
                    return;
                }
            }

            // The control is stored before connect() is called, so isConnected is already true
            // while the connection is in progress; the outcome arrives later through
            // onEventReceived.
            cameraControl = new NativeCameraControl(info, this);
            connectingCamera = info;
            cameraControl.connect();
        } else {
            Log.d(TAG, "camera already connected");
        }
    }

    /**
     * 断开相机连接
     */
    public synchronized void disconnect() {
        Log.i(TAG, "camera disconnect from client");
        if (cameraControl != null) {
            // The teardown and the nulling both happen under the lock, so connect cannot create a
            // new control in between.
            cameraControl.disconnect();
            cameraControl = null;
        } else if (autoConnecting) {
            Log.d(TAG, "disconnect when fuji auto connect");
            autoConnecting = false;
            if (discoverer != null) {
                discoverer.stop(FUJI_VENDOR_ID);
            }

            cancelTimer();
        } else {
            Log.d(TAG, "can not find connected camera");
        }
    }

    /**
     * 修改ptp/mtp模式
     */
    @Override
    public void changePtpMtpMode(PtpMtpModeCallback listener) {
        // Request methods like this one forward to the current control and only log when none
        // exists; the callback passed in is then never called.
        if (cameraControl != null) {
            cameraControl.setPtpMtpCallback(listener);
        } else {
            Log.d(TAG, "can not find connected camera when change ptp mtp mode");
        }
    }

    /**
     * 获取图片handles
     */
    public void getImageHandles2(int id, ImageType type, ImageHandlesCallback callback) {
        if (cameraControl != null) {
            cameraControl.getImageHandles3(id, type, callback);
        } else {
            Log.d(TAG, "can not find connected camera when get image handles");
        }
    }

    /**
     * 请求图片数据
     */
    @Override
    public void getImageBytes(int idx, int imageHandle, ImageDataCallback callback) {
        if (cameraControl != null) {
            // Uses the control's reduced-image request, while getImageData passes the same
            // arguments to getImage2.
            cameraControl.getReducedImage(idx, imageHandle, callback);
        } else {
            Log.d(TAG, "can not find connected camera when get image handles");
        }
    }

    /**
     * 设置模式
     */
    @Override
    public void setPtpMtpMode(boolean usePtpMode) {
        if (cameraControl != null) {
            cameraControl.setPtpMtpMode(usePtpMode);
        } else {
            Log.d(TAG, "can not find connected camera when change ptp mtp mode");
        }
    }

    /**
     * 请求图片数据
     */
    public void getImageData(int idx, int imageHandle, ImageDataCallback callback) {
        if (cameraControl != null) {
            cameraControl.getImage2(idx, imageHandle, callback);
        } else {
            Log.d(TAG, "can not find connected camera when get image handles");
        }
    }

    /**
     * 请求文件数据
     */
    public void getFileData(int idx, int objectHandle, RemoteFile file, FileDataCallback callback) {
        if (cameraControl != null) {
            cameraControl.getThumb2(idx, objectHandle, file, callback);
        } else {
            Log.d(TAG, "can not find connected camera when get image handles");
        }
    }

    /**
     * 触发快门，拍照
     */
    public void capture() {
        Log.i(TAG, "camera capture from client");
        if (cameraControl != null) {
            cameraControl.capture();
        } else {
            Log.d(TAG, "can not find connected camera when capture");
        }
    }

    /**
     * 相机事件监听
     */
    public void setEventListener(CameraEventListener listener) {
        // Only one listener is held; null makes every event dispatch a no-op.
        this.listener = listener;
    }

    /**
     * 获取所有照片的评级
     */
    @Override
    public void getAllRatings(int objectHandle, ImageType type, AllRatingCallback callback) {
        if (cameraControl != null) {
            cameraControl.getAllRating(objectHandle, type, callback);
        } else {
            Log.d(TAG, "can not find connected camera when get image handles");
        }
    }

    /**
     * 获取camera返回失败的接口
     * @param value vendor 的字段
     * @param errorCode 套接字错误码
     */
    @Override
    public void onVendorReturn(int value, int errorCode) {
        Log.d(TAG, "return vendor: " + value + ", error code " + errorCode);
        if (listener != null) {
            listener.onVendorReturn(value, NETWORK_ERROR_MAP.getOrDefault(errorCode, SocketErrorCode.UnKnow));
        }
    }

    /**
     * 获取当前的相机连接模式
     */
    @Override
    public ConnectMode getConnectMode() {
        if (cameraControl != null) {
            return cameraControl.getCurrentMode();
        }

        Log.d(TAG, "can not find connected camera when get current connect mode");
        // With no connection the mode is reported as kUnKnowMode rather than null.
        return TsCameraWirelessManager.ConnectMode.kUnKnowMode;
    }

    /**
     * 获取camera delete的文件handles
     * @param objectHandle 被移除的文件handle
     */
    @Override
    public void onObjectRemoved(int objectHandle) {
        Log.d(TAG, "onObjectRemoved handleId: " + objectHandle);

        // Each camera event is passed to a new thread before the listener is called. The listener
        // therefore runs off the camera control's calling thread, and separate events may reach it
        // in any order.
        new Thread(() -> notifyObjectRemoved(objectHandle)).start();
    }

    /**
     * 获取camera内容改变时候的handles
     * @param objectHandle handles
     * @param info 文件信息
     * @param value 变化后的值
     * @param type 事件类型
     */
    @Override
    public void onObjectAdded(int objectHandle, RemoteFile info, int value, TsCameraWirelessManager.ContentChangeType type) {
        Log.d(TAG, "onContentChange handleId: " + objectHandle);

        new Thread(() -> notifyContentChange(objectHandle, info, value, type)).start();
    }

    /**
     * 收到文件数据
     * @param objectHandle
     * @param info
     * @param data
     */
    @Override
    public void onObjectDataReady(int objectHandle, RemoteFile info, byte[] data) {
        new Thread(() -> notifyDataReceived(info, data, objectHandle)).start();
    }


    /**
     * 开始接受camera 数据的消息
     */
    @Override
    public void onCameraReady() {
        Log.d(TAG, "onDataRequestBegin");

        new Thread(() -> notifyDataRequestBegin()).start();
    }

    /**
     * 数据请求结束的消息
     */
    @Override
    public void onCameraDisconnected() {
        Log.d(TAG, "onDataRequestEnd");

        new Thread(() -> notifyDataRequestEnd()).start();
    }

    /**
     * 富士自动连接检测超时的定时器回调
     */
    public final void onFujiDetectTimeout(DeviceInfo2 info) {
        Log.d(TAG, "fuji detect timeout by auto connect");
        // Runs on the Timer thread. After cancelling its own timer and stopping Fuji discovery, it
        // tells the listener the camera is unavailable and sends a ConnectTimeout result.
        cancelTimer();
        autoConnecting = false;
        discoverer.stop(FUJI_VENDOR_ID);
        if (listener != null) {
            listener.onCameraAvailabilityChanged(false, info);
            listener.onConnected(info, ErrorCode.ConnectTimeout);
        }
    }

    /**
     * 发现设备事件
     */
    @Override
    public void onCameraDiscovered(DeviceInfo2 info) {
        Log.d(TAG, "onCameraDiscovered: " + info.describe());
        // The first report for a vendor stops discovery for that vendor, so each start yields one
        // camera of that vendor until discovery is started again.
        if (info.vendorId == FUJI_VENDOR_ID) {
            discoverer.stop(FUJI_VENDOR_ID);
            if (autoConnecting) {
                Log.d(TAG, "fuji detect by auto connect, now to do connect");
                autoConnecting = false;
                cancelTimer();
                // The auto-connect path connects with the freshly reported info and returns
                // without telling the listener that the camera is available.
                connect(info);
                return;
            }
        } else if (info.vendorId == OTHER_VENDOR_ID) {
            discoverer.stop(OTHER_VENDOR_ID);
        }

        if (listener != null) {
            listener.onCameraAvailabilityChanged(true, info);
        }
    }

    /**
     * 设备消失事件
     */
    @Override
    public void onCameraDisappears(DeviceInfo2 info) {
        Log.d(TAG, "onCameraDisappears: " + info.describe());
        if (listener != null) {
            listener.onCameraAvailabilityChanged(false, info);
        }
    }

    @Override
    public boolean isBusy() {
        if (cameraControl != null) {
            // The busy state is taken from the control's isCaptureSupported result; with no
            // connection it is false.
            return cameraControl.isCaptureSupported();
        } else {
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Connected means a control object exists, which holds from the start of connect until
        // teardown, even before the connection result arrives.
        return cameraControl != null;
    }

    @Override
    public CameraCapabilities getCapabilities2() {
        if (cameraControl != null) {
            return cameraControl.getCameraCapabilities();
        }

        Log.d(TAG, "can not find connected camera when getCapabilities");
        // Callers must handle null when no camera is connected.
        return null;
    }

    @Override
    public void getStorageInfo(StorageInfoCallback listener) {
        if (cameraControl != null) {
            cameraControl.getStoragesInfo2(listener);
        } else {
            Log.d(TAG, "can not find connected camera when get storages info");
        }
    }

    /**
     * 收到连接结果事件
     * @param result 连接结果错误码
     */
    @Override
    public void onEventReceived(int result) {
        Log.d(TAG, "onCameraControlConnect  result: " + result);
        // The connect result is handled on a new thread; see onConnectResult.
        new Thread(() -> onConnectResult(result)).start();
    }

    /**
     * 收到断开连接事件
     * @param result 断开结果错误码
     */
    @Override
    public void onDevicePropChanged(int result) {
        Log.d(TAG, "onCameraControlDisconnect result:" + result + ", info:" + connectingCamera.describe());
        new Thread(() -> onDisconnectResult(result)).start();
    }

    /**
     * 写出log
     */
    @Override
    public void writeLog(LogLevel level, String log) {

        // Calls the static NativeCameraControl.setLogInfo, so it works with or without a
        // connection.
        NativeCameraControl.setLogInfo(level, log);
    }

    /**
     * 连接失败时释放相机控制对象，并通知监听者
     */
    public final void onConnectResult(int code) {
        // Only a non-OK code tears down the control, but the listener is told in both cases. Codes
        // are mapped through ErrorCode.fromValue, e.g. 52 becomes ConnectTimeout and 7, which no
        // ErrorCode holds, becomes UnKnow.
        if (code != ErrorCode.OK.getValue()) {
            synchronized (this) {
                if (cameraControl != null) {
                    cameraControl.disconnect();
                    cameraControl = null;
                }
            }
        }

        if (listener != null) {
            ErrorCode err = ErrorCode.fromValue(code);
            listener.onConnected(connectingCamera, err);
        }
    }

    /**
     * 释放相机控制对象，并通知监听者断开连接
     */
    public final void onDisconnectResult(int code) {
        // Clears the control whatever the code, so a disconnect event always ends the connection
        // before the listener hears of it.
        if (cameraControl != null) {
            cameraControl.disconnect();
            cameraControl = null;
        }

        if (listener != null) {
            ErrorCode err = ErrorCode.fromValue(code);
            listener.onDisconnected(connectingCamera, err);
        }
    }

    public final void notifyContentChange(int objectHandle, RemoteFile info, int value, ContentChangeType type) {

        if (listener != null) {
            listener.onContentChange(objectHandle, info, value, type);
        }
    }

    public final void notifyDataReceived(RemoteFile info, byte[] data, int idx) {
        // Only the log line depends on info; a null info is still forwarded to the listener.
        if (info != null) {
            Log.d(TAG, "onDataReceived fileName：" + info.p + " data length: " + data.length);
        }
        if (listener != null) {
            listener.onDataReceived(idx, info, data);
        }
    }

    public final void notifyDataRequestBegin() {
        if (listener != null) {
            listener.onDataRequestBegin();
        }
    }

    public final void notifyDataRequestEnd() {
        if (listener != null) {
            listener.onDataRequestEnd();
        }
    }

    public final void notifyObjectRemoved(int handlers) {
        if (listener != null) {
            listener.onObjectRemoved(handlers);
        }
    }

    /**
     * 延时执行任务
     * @param delayMillis 延时毫秒数
     * @param task 要执行的任务
     */
    public final void runDelayed(int delayMillis, Runnable task) {
        // Each call makes a new Timer with its own background thread; the task runs once on that
        // thread after the delay.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, delayMillis);
    }

    /**
     * 取消定时器
     */
    public final void cancelTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so the field is cleared and the next runDelayed
            // builds a new one.
            timer.cancel();
            timer = null;
        }
    }
}
