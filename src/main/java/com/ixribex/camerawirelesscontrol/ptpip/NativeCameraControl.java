/*
 * Gives Java access to one native camera control object, identified by nativeHandle from
 * createCameraControl. Almost every instance method checks that the handle is not -1 before
 * calling its native counterpart and only logs otherwise. disconnect deletes the native object and
 * sets the handle to -1, so every later guarded call does nothing. Calls run in this order:
 * construct, connect, issue requests, then disconnect. Requests answer through callbacks; the
 * image and thumbnail wrappers turn native JSON metadata into RemoteFile first. The native side
 * also calls the notify methods, which forward events to the CameraEventListener and mode changes
 * to the separately set ptpMtpCallback.
 */
package com.ixribex.camerawirelesscontrol.ptpip;

import android.util.Log;

import com.ixribex.camerawirelesscontrol.TsCameraWirelessManager;

import device.discovery.DeviceInfo2;

import remote.RemoteFile;

public class NativeCameraControl {
    public static final String TAG = "NativeCameraControl";
    /**
     * Set once by the constructor and reset to -1 by disconnect. -1 means there is no native
     * object to call.
     */
    public long nativeHandle;
    /**
     * Can be null; every notify method that uses it checks first.
     */
    public final CameraEventListener listener;

    static {
        System.loadLibrary("camerawirelesscontrol");
    }

    /**
     * Native code calls onData with JSON metadata and bytes. The wrappers below treat null
     * metadata as a failed request.
     */
    public interface ImageCallback {
        void onData(String jsonMeta, byte[] data);
    }

    public interface ThumbCallback {
        void onData(String jsonMeta, byte[] data);
    }

    public interface CameraEventListener {
        void onEventReceived(int errorCode);
        void onDevicePropChanged(int errorCode);
        void onObjectAdded(int accessCode, RemoteFile remoteFile, int dataLen, TsCameraWirelessManager.ContentChangeType type);
        void onObjectDataReady(int errorCode, RemoteFile remoteFile, byte[] thumbData);
        void onCameraDisconnected();
        void onCameraReady();
        void onObjectRemoved(int objectHandle);
    }

    /**
     * Static and independent of any handle, so logging can be set up before a camera object
     * exists. The enum is passed as its numeric value.
     */
    public static void setLogInfo(TsCameraWirelessManager.LogLevel level, String path) {
        cameraSetLogInfo(level.getValue(), path);
    }

    /**
     * Creates the native object at once but does not connect it; connect must be called
     * separately.
     */
    public NativeCameraControl(DeviceInfo2 deviceInfo, CameraEventListener listener) {
        this.listener = listener;
        nativeHandle = createCameraControl(deviceInfo.vendorId, deviceInfo.productId,
                deviceInfo.ipAddress, deviceInfo.port);
    }

    public void connect() {
        if(nativeHandle != -1) {
            cameraConnect(nativeHandle);
        } else {
            Log.i(TAG, "native handle is null when connect");
        }
    }

    /**
     * Disconnects before deleting because deletion frees the object the handle refers to. Setting
     * -1 afterwards makes a second disconnect only log.
     */
    public void disconnect() {
        if(nativeHandle != -1) {
            cameraDisconnect(nativeHandle);
            deleteCameraControl(nativeHandle);
            nativeHandle = -1;
        } else {
            Log.i(TAG, "native handle is null when disconnect");
        }
    }

    /**
     * Searches the enum for the native numeric value. If native returns a value no ConnectMode
     * carries, or there is no handle, the result is kUnKnowMode. For example, a value matching no
     * mode falls through the loop and leaves the default.
     */
    public TsCameraWirelessManager.ConnectMode getCurrentMode() {
        if(nativeHandle != -1) {
            TsCameraWirelessManager.ConnectMode currentMode = TsCameraWirelessManager.ConnectMode.kUnKnowMode;
            int value = getCurrentConnectMode(nativeHandle);
            for (TsCameraWirelessManager.ConnectMode mode : TsCameraWirelessManager.ConnectMode.values()) {
                if (mode.getValue() == value) {
                    currentMode = mode;
                    break;
                }
            }

            return currentMode;
        } else {
            Log.i(TAG, "native handle is null when get storages info");
        }

        return TsCameraWirelessManager.ConnectMode.kUnKnowMode;
    }

    public void getStoragesInfo2(TsCameraWirelessManager.StorageInfoCallback cb) {
        if(nativeHandle != -1) {
            getStoragesInfo(nativeHandle, cb);
        } else {
            Log.i(TAG, "native handle is null when get storages info");
        }
    }

    public void getReducedImage(int storageId, int objectHandle, TsCameraWirelessManager.ImageDataCallback callback) {
        if(nativeHandle != -1) {
            // Adapts the native callback so the caller gets one onImageData per native onData. A
            // metadata parse failure, or null metadata, is reported as (null, null), so the caller
            // never receives image bytes without a RemoteFile.
            getReduceImage(nativeHandle, storageId, objectHandle, new NativeCameraControl.ImageCallback() {
                @Override
                public void onData(String jsonMeta, byte[] data) {
                    if(jsonMeta != null) {
                        try {
                            RemoteFile file = RemoteFile.fromJson(jsonMeta);
                            callback.onImageData(file, data);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse object info JSON: " + e.getMessage());
                            callback.onImageData(null, null);
                        }
                    } else {
                        callback.onImageData(null, null);
                    }
                }
            });
        } else {
            Log.i(TAG, "native handle is null when get reduce image");
        }
    }

    /**
     * Same adaptation as getReducedImage, but it requests the full image through native getImage.
     */
    public void getImage2(int storageId, int objectHandle, TsCameraWirelessManager.ImageDataCallback callback) {
        if(nativeHandle != -1) {
            getImage(nativeHandle, storageId, objectHandle, new NativeCameraControl.ImageCallback() {
                @Override
                public void onData(String jsonMeta, byte[] data) {
                    if(jsonMeta != null) {
                        try {
                            RemoteFile file = RemoteFile.fromJson(jsonMeta);
                            callback.onImageData(file, data);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse object info JSON: " + e.getMessage());
                            callback.onImageData(null, null);
                        }
                    } else {
                        callback.onImageData(null, null);
                    }
                }
            });
        } else {
            Log.i(TAG, "native handle is null when get image");
        }
    }

    // remoteFile can be null if client does not have remote file
    public void getThumb2(int storageId, int objectHandle, RemoteFile remoteFile, TsCameraWirelessManager.FileDataCallback callback) {
        if(nativeHandle != -1) {
            // With no RemoteFile, null is passed down as the metadata.
            String jsonMeta = null;
            if(remoteFile != null) {
                jsonMeta = remoteFile.toJson();
            }

            getThumb(nativeHandle, storageId, objectHandle, jsonMeta, new ThumbCallback() {
                @Override
                public void onData(String jsonMeta, byte[] data) {
                    if(jsonMeta != null) {
                        // Unlike the image wrappers, there is no try/catch here, so a (null, null)
                        // result comes only from null metadata.
                        RemoteFile file = RemoteFile.fromJson(jsonMeta);

                        callback.onFileData(file, data);
                    } else {
                        callback.onFileData(null, null);
                    }
                }
            });
        } else {
            Log.i(TAG, "native handle is null when get thumb");
        }
    }

    /**
     * Native code answers directly on the caller's callback; the image type is passed as its
     * numeric value.
     */
    public void getImageHandles3(int storageId, TsCameraWirelessManager.ImageType imageType, TsCameraWirelessManager.ImageHandlesCallback callback) {
        if(nativeHandle != -1) {
            getImageHandles(nativeHandle, storageId, imageType.getValue(), callback);
        } else {
            Log.i(TAG, "native handle is null when get image handles");
        }
    }

    /**
     * Returns null when there is no handle, so callers must check before use.
     */
    public TsCameraWirelessManager.CameraCapabilities getCameraCapabilities() {
        if(nativeHandle != -1) {
            return getCapabilities(nativeHandle);
        } else {
            Log.i(TAG, "native handle is null when getCapabilities");
            return null;
        }
    }

    /**
     * A missing handle reports false, the same as an unsupported camera.
     */
    public boolean isCaptureSupported() {
        if(nativeHandle != -1) {
            return captureIsSupport(nativeHandle);
        } else {
            Log.i(TAG, "native handle is null when check supported capture");
            return false;
        }
    }

    public void capture() {
        if(nativeHandle != -1) {
            triggerCapture(nativeHandle);
        } else {
            Log.i(TAG, "native handle is null when capture");
        }
    }

    /**
     * Like getImageHandles3, it hands the caller's callback straight to native code with the
     * numeric image type.
     */
    public void getAllRating(int storageId, TsCameraWirelessManager.ImageType imageType, TsCameraWirelessManager.AllRatingCallback callback) {
        if(nativeHandle != -1) {
            getAllRatingInSdcard(nativeHandle, storageId, imageType.getValue(), callback);
        } else {
            Log.i(TAG, "native handle is null when get all rating");
        }
    }

    public void setPtpMtpMode(boolean isPtpMode) {
        if(nativeHandle != -1) {
            changeToPtpMtpMode(nativeHandle, isPtpMode);
        } else {
            Log.i(TAG, "native handle is null when change ptp mtp mode");
        }
    }

    /**
     * Set the PTP/MTP mode callback, replacing any callback set before.
     *
     * @param callback The callback to receive the mode change status.
     */
    public void setPtpMtpCallback(TsCameraWirelessManager.PtpMtpModeCallback callback) {
        if(ptpMtpCallback != null) {
            Log.i(TAG, "already have ptp mtp callback, replace now");
        }

        this.ptpMtpCallback = callback;
    }

    /**
     * Native-to-Java event entry points; each forwards to the listener only when one is set.
     */
    public void notifyEvent(int errorCode) {
        if(listener != null) {
            listener.onEventReceived(errorCode);
        }
    }
    public void notifyDevicePropChanged(int errorCode) {
        if(listener != null) {
            listener.onDevicePropChanged(errorCode);
        }
    }

    /**
     * Null metadata is still delivered, as a null RemoteFile. The integer change type is mapped
     * with ContentChangeType.fromValue, and the event is forwarded as onObjectAdded.
     */
    public void notifyObjectInfo(int accessCode, String jsonMeta, int dataLen, int changeType) {
        RemoteFile remoteFile = null;
        if(jsonMeta != null) {
            remoteFile = RemoteFile.fromJson(jsonMeta);
        }

        if(listener != null) {
            listener.onObjectAdded(accessCode, remoteFile, dataLen, TsCameraWirelessManager.ContentChangeType.fromValue(changeType));
        }
    }

    /**
     * The access code is passed in the errorCode position of onObjectDataReady, together with the
     * raw data bytes.
     */
    public void notifyObjectData(int accessCode, String jsonMeta, byte[] data) {
        RemoteFile remoteFile = null;
        if(jsonMeta != null) {
            remoteFile = RemoteFile.fromJson(jsonMeta);
        }

        if(listener != null) {
            listener.onObjectDataReady(accessCode, remoteFile, data);
        }
    }

    public void notifyCameraReady() {
        if(listener != null) {
            listener.onCameraReady();
        }
    }

    public void notifyDisconnected() {
        if(listener != null) {
            listener.onCameraDisconnected();
        }
    }

    public void notifyObjectRemoved(int objectHandle) {
        if(listener != null) {
            listener.onObjectRemoved(objectHandle);
        }
    }

    /**
     * With no callback registered, the mode change is only logged and is not delivered anywhere.
     */
    public void notifyPtpMtpChanged(boolean isPtpMode) {
        if(ptpMtpCallback != null) {
            ptpMtpCallback.onPtpMtpModeChanged(isPtpMode);
        } else {
            Log.i(TAG, "client can not set ptp mtp callback");
        }
    }

    /**
     * Stays null until setPtpMtpCallback is called; each later call replaces it.
     */
    public TsCameraWirelessManager.PtpMtpModeCallback ptpMtpCallback = null;

    /**
     * Every handle-taking native method expects a live value from createCameraControl; the Java
     * wrappers above keep -1 from reaching them.
     */
    public native long createCameraControl(int vendorId, int productId, String ipAddress, int port);
    public native void deleteCameraControl(long handle);
    public native void cameraConnect(long handle);
    public native void cameraDisconnect(long handle);
    public native int getCurrentConnectMode(long handle);
    public native void getStoragesInfo(long handle, TsCameraWirelessManager.StorageInfoCallback cb);
    public native TsCameraWirelessManager.CameraCapabilities getCapabilities(long handle);
    public native void getReduceImage(long handle, int storageId, int objectHandle, ImageCallback callback);
    public native void getImage(long handle, int storageId, int objectHandle, ImageCallback callback);
    public native void getThumb(long handle, int storageId, int objectHandle, String jsonMeta, ThumbCallback callback);
    public native void getImageHandles(long handle, int storageId, int imageType, TsCameraWirelessManager.ImageHandlesCallback callback);
    public native boolean captureIsSupport(long handle);
    public native void triggerCapture(long handle);
    public native void getAllRatingInSdcard(long handle, int storageId, int imageType, TsCameraWirelessManager.AllRatingCallback callback);
    /**
     * Static and handle-free, unlike the other native methods.
     */
    public static native void cameraSetLogInfo(int level, String path);
    public native void changeToPtpMtpMode(long handle, boolean isPtpMtp);
}
