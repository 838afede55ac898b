/*
 * Declares the camera API used by the app: lifecycle and data-request methods, the callback
 * interfaces that carry results back, and enums that pair each constant with a fixed integer code.
 * InstanceHolder lazily creates one CameraWirelessManagerImpl and hands the same object to every
 * later caller. Request methods return nothing and deliver results through the callback passed in.
 * Connection, discovery and file-change events go to the single CameraEventListener set with
 * setEventListener.
 */
package com.ixribex.camerawirelesscontrol;

import android.content.Context;

import device.discovery.DeviceInfo2;
import file.RemoteFile;

import java.util.ArrayList;
import java.util.Map;

public interface TsCameraWirelessManager {
    /**
     * Lazy singleton holder. getInstance uses the context only on the first call; later calls
     * return the same object whatever context they pass.
     */
    class InstanceHolder {
        public static TsCameraWirelessManager getInstance(Context context) {
            if (instance == null) {
                instance = new CameraWirelessManagerImpl(context);
            }

            return instance;
        }

        /**
         * Public and writable, so it can be read or replaced directly without going through
         * getInstance.
         */
        public static TsCameraWirelessManager instance = null;
    }

    /**
     * 连接模式
     */
    enum ConnectMode {
        /**
         * Values returned by getConnectMode; kUnKnowMode is also what the manager reports when no
         * camera is connected.
         */
        kUnKnowMode(0),
        kPtpMtpMode(1),
        kPtpMode(2),
        kMtpMode(3),
        kSwitchablePtpMtpMode(4),
        ;

        public int getValue() {
            return this.value;
        }

        private ConnectMode(int value) {
            this.value = value;
        }

        private final int value;

        /**
         * Returns a new array in declaration order on each call, like the allValues methods of the
         * other enums here.
         */
        public static ConnectMode[] allValues() {
            return new ConnectMode[]{ kUnKnowMode, kPtpMtpMode, kPtpMode, kMtpMode, kSwitchablePtpMtpMode };
        }
    }

    class CameraCapabilities {
        /**
         * Both flags are false until set; getCapabilities2 returns the control's instance, or null
         * when disconnected.
         */
        public boolean supportsPtpMtpSwitch = false;
        public boolean supportsRaw = false;

        public boolean getSupportsPtpMtpSwitch() {
            return this.supportsPtpMtpSwitch;
        }

        public boolean getSupportsRaw() {
            return this.supportsRaw;
        }

        public void setSupportsPtpMtpSwitch(boolean supportsPtpMtpSwitch) {
            this.supportsPtpMtpSwitch = supportsPtpMtpSwitch;
        }

        public void setSupportsRaw(boolean supportsRaw) {
            this.supportsRaw = supportsRaw;
        }
    }

    /**
     * 图片格式
     */
    enum ImageType {
        /**
         * Formats passed with image-handle and rating requests; 0x03 for kJpgAndRaw equals
         * kJpgImage | kRawImage.
         */
        kJpgImage(0x01),
        kRawImage(0x02),
        kJpgAndRaw(0x03),
        ;

        public int getValue() {
            return this.value;
        }

        private ImageType(int value) {
            this.value = value;
        }

        private final int value;

        public static ImageType[] allValues() {
            return new ImageType[]{ kJpgImage, kRawImage, kJpgAndRaw };
        }
    }

    /**
     * 内容变化类型，用于文件评级或保护状态变化事件回调
     */
    enum ContentChangeType {
        /**
         * Kind of change carried by onContentChange.
         */
        unKnow(0),
        rating(1),
        protectStatus(2),
        ;

        public int getValue() {
            return this.value;
        }

        private ContentChangeType(int value) {
            this.value = value;
        }

        private final int value;

        public static ContentChangeType[] allValues() {
            return new ContentChangeType[]{ unKnow, rating, protectStatus };
        }

        /**
         * Linear search over values(); a value matching no constant, e.g. 5, yields unKnow instead
         * of an exception.
         */
        public static ContentChangeType fromValue(int value) {
            for (ContentChangeType e : values()) {
                if (e.value == value) {
                    return e;
                }
            }

            return unKnow;
        }
    }

    /**
     * 套接字错误码
     */
    enum SocketErrorCode {
        /**
         * Socket-level codes delivered through onVendorReturn. There is no fromValue here, so the
         * manager maps raw numbers through its own NETWORK_ERROR_MAP.
         */
        OK(0),
        UnKnow(1),
        CreateUdpSocketFailed(2),
        JoinMulticastFailed(3),
        SendUdpPacketFailed(4),
        CreateSocketFailed(5),
        BindFailedClose(6),
        BindPortReUsed(7),
        ListenFailed(8),
        GenericError(9),
        ipNotFound(10);

        public int getValue() {
            return this.value;
        }

        private SocketErrorCode(int value) {
            this.value = value;
        }

        private final int value;

        public static SocketErrorCode[] allValues() {
            return new SocketErrorCode[]{ OK, UnKnow, CreateUdpSocketFailed, JoinMulticastFailed, SendUdpPacketFailed, CreateSocketFailed, BindFailedClose, BindPortReUsed, ListenFailed, GenericError, ipNotFound };
        }
    }

    /**
     * 连接错误码
     */
    enum ErrorCode {
        /**
         * Connection result codes. 0x3B and 0x3C are 59 and 60, continuing the run that starts at
         * 50, while 100 to 102 form a separate range.
         */
        OK(0),
        UnKnow(50),
        GenericError(51),
        ConnectTimeout(52),
        ConnectRefused(53),
        NetworkUnreachable(54),
        CreateStreamFailed(55),
        OpenSessionFailed(56),
        SetParamsFailed(57),
        CommandRequestFailed(58),
        EndEncountered(0x3B),
        NetworkIsDown(0x3C),
        DeviceMatchNeedRestart(100),
        InitRequestFailed(101),
        CameraNoSdcard(102),
        ;

        public int getValue() {
            return this.value;
        }

        private ErrorCode(int value) {
            this.value = value;
        }

        private final int value;

        public static ErrorCode[] allValues() {
            return new ErrorCode[]{ OK, UnKnow, GenericError, ConnectTimeout, ConnectRefused, NetworkUnreachable, CreateStreamFailed, OpenSessionFailed, SetParamsFailed, CommandRequestFailed, EndEncountered, NetworkIsDown, DeviceMatchNeedRestart, InitRequestFailed, CameraNoSdcard };
        }

        /**
         * Maps connect and disconnect codes for the listener. An unmatched code such as 7 falls
         * back to UnKnow, so it is never reported as OK.
         */
        public static ErrorCode fromValue(int value) {
            for (ErrorCode e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }

            return UnKnow;
        }
    }

    /**
     *   日志输出等级
     */
    enum LogLevel {
        /**
         * Level passed through writeLog to NativeCameraControl.setLogInfo; values rise from NONE
         * to DEBUG.
         */
        NONE(0),
        ERROR(1),
        WARNING(2),
        INFO(3),
        DEBUG(4),
        ;

        public int getValue() {
            return this.value;
        }

        private LogLevel(int value) {
            this.value = value;
        }

        private final int value;

        public static LogLevel[] allValues() {
            return new LogLevel[]{ NONE, ERROR, WARNING, INFO, DEBUG };
        }
    }

    /**
     * 文件数据接收回调接口
     */
    interface FileDataCallback {
        /**
         * Receives the data requested with getFileData.
         */
        void onFileData(RemoteFile file, byte[] data);
    }

    /**
     * 图片数据接收回调接口
     */
    interface ImageDataCallback {
        /**
         * Shared by getImageData and getImageBytes.
         */
        void onImageData(RemoteFile file, byte[] data);
    }

    /**
     * 图片handle列表接收回调接口
     */
    interface ImageHandlesCallback {
        /**
         * Receives the handle list requested with getImageHandles2.
         */
        void onImageHandles(ArrayList<Integer> handles);
    }

    /**
     * 全部照片rating的回调接口
     */
    interface AllRatingCallback {
        void onAllRatings(Map<Integer, Integer> ratings);
    }

    /**
     * 模式结果返回接口
     */
    interface PtpMtpModeCallback {
        /**
         * Result of changePtpMtpMode; the flag tells whether switching is supported.
         */
        void onPtpMtpModeChanged(boolean ptpMtpModeSwitchSupported);
    }

    /**
     * 相机存储列表信息接口
     */
    interface StorageInfoCallback {
        void onStorageInfo(Map<Integer, String> storages);
    }

    /**
     * 相机事件监听接口
     */
    interface CameraEventListener {
        /**
         * Receives connect results: OK on success, ConnectTimeout when a Fuji rediscovery expires,
         * otherwise the mapped failure code. info is the camera from that attempt.
         */
        void onConnected(DeviceInfo2 info, ErrorCode code);

        /**
         * Called with true when discovery reports a camera, and with false when a camera
         * disappears or a Fuji rediscovery times out.
         */
        void onCameraAvailabilityChanged(boolean available, DeviceInfo2 info);

        /**
         * Sent when the camera control reports it is ready; onDataRequestEnd follows when the
         * camera control reports a disconnect.
         */
        void onDataRequestBegin();

        void onDataRequestEnd();

        void onContentChange(int objectHandle, RemoteFile file, int value, ContentChangeType type);

        void onObjectRemoved(int objectHandle);

        /**
         * idx carries the object handle that came with the data.
         */
        void onDataReceived(int idx, RemoteFile file, byte[] data);

        /**
         * Sent after the manager has released the control, so isConnected is already false.
         */
        void onDisconnected(DeviceInfo2 info, ErrorCode code);

        /**
         * vendor is the raw value from the camera control; code falls back to UnKnow when
         * unmatched.
         */
        void onVendorReturn(int vendor, SocketErrorCode code);
    }

    /**
     * 开始相机发现
     */
    void startDiscovery();

    /**
     * 关闭相机发现
     */
    void stopDiscovery();

    /**
     * 连接相机
     */
    void connect(DeviceInfo2 info);

    /**
     * 断开相机连接
     */
    void disconnect();

    /**
     * 获取图片handles
     */
    void getImageHandles2(int id, ImageType type, ImageHandlesCallback callback);

    /**
     * 请求图片数据
     */
    void getImageData(int idx, int imageHandle, ImageDataCallback callback);

    /**
     * 请求图片数据
     */
    void getImageBytes(int idx, int imageHandle, ImageDataCallback callback);

    /**
     * 请求文件数据
     */
    void getFileData(int idx, int objectHandle, RemoteFile file, FileDataCallback callback);

    /**
     * 触发快门，拍照
     */
    void capture();

    /**
     * 设置相机事件监听
     */
    void setEventListener(CameraEventListener listener);

    /**
     * 获取所有照片的评级
     */
    void getAllRatings(int objectHandle, ImageType type, AllRatingCallback callback);

    /**
     * 写出日志
     */
    void writeLog(LogLevel level, String log);

    /**
     * 判断相机是否繁忙
     */
    boolean isBusy();

    /**
     * 获取相机对于ptp/mtp模式切换等等功能支持情况
     */
    CameraCapabilities getCapabilities2();

    /**
     * 判断相机是否已经连接成功
     */
    boolean isConnected();

    /**
     * 获取当前相机模式
     */
    ConnectMode getConnectMode();

    /**
     * 修改ptp/mtp模式
     */
    void changePtpMtpMode(PtpMtpModeCallback listener);

    /**
     * 设置模式
     */
    void setPtpMtpMode(boolean usePtpMode);

    /**
     * 获取相机存储信息
     */
    void getStorageInfo(StorageInfoCallback listener);
}
