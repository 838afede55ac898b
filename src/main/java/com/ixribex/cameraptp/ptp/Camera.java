/*
 * Defines the camera-control contract that callers program against. It holds identifier and
 * failure-code enums, plain data holders for configuration, capabilities, connection info and
 * property descriptions, and the listener and callback interfaces through which results come back.
 * Most request methods return void, so their outcomes reach the caller through the listener or
 * callback passed in. Many default methods only fill in defaults, such as a magnification of 1, a
 * null path or a useCache flag, and then forward to an abstract overload, so an implementer
 * overrides the full overload. Property names and value strings come from PtpCameraControl through
 * the two static helpers at the end.
 */
package com.ixribex.cameraptp.ptp;

import android.util.ArrayMap;

import com.ixribex.cameraptp.ptp.model.DataTypeValue;
import com.ixribex.cameraptp.ptp.model.DescriptionValue;
import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;

public interface Camera {

    /**
     * Maps camera settings to integer codes, with fromValue and getValue converting between the
     * two. PropertyUnknow, with code 0, stands for any code without a match.
     */
    enum PropertyId {
        PropertyUnknow(0),

        PropertyApertureValue(0x00000001),
        PropertyShutterSpeed(0x00000002),
        PropertyIsoSpeed(0x00000003),
        PropertyExposureCompensation(0x00000004),
        PropertyShootingMode(0x00000005),
        PropertyDriveMode(0x00000006),
        PropertyMeteringMode(0x00000007),
        PropertyAfMode(0x00000008),
        PropertyWhitebalance(0x00000009),
        PropertyColorTemperature(0x0000000A),
        PropertyPictureStyle(0x0000000B),
        PropertyAvailableShots(0x0000000C),
        PropertyEvfOutputDevice(0x0000000D),
        PropertyEvfMode(0x0000000E),
        PropertyEvfWhitebalance(0x0000000F),
        PropertyEvfColorTemperature(0x00000010),
        PropertyImageQuality(0x00000011),
        PropertyAeMode(0x00000012),
        PropertyAspecRatio(0x00000013),
        PropertyCaptureDestination(0x00000014),
        PropertyBatteryLevel(0x00000015),
        PropertyImageSize(0x00000016),
        PropertyFlashMode(0x00000017),
        PropertyFlashCompensation(0x00000018),
        PropertyDRangeOptimize(0x00000019),
        PropertyAutoIsoControl(0x0000001A),
        PropertyAutoIsoValue(0x0000001B),
        PropertyColorSpace(0x0000001C),
        PropertyFocusPoints(0x0000001D),
        PropertyFocusMeteringMode(0x0000001E),
        PropertyDNGQuality(0x0000001F),
        PropertyJPGQuality(0x00000020),
        PropertyFileFormat(0x00000021),
        PropertyPcSaveSzie(0x00000022),
        PropertyPcSaveFileType(0x00000023),
        PropertyLiveViewSize(0x00000024),
        PropertyLiveViewCompression(0x00000025),
        PropertyCameraOrientation(0x00000026),
        PropertyLiveViewAFArea(0x00000027),
        PropertyCaptureDelay(0x00000028),
        PropertyCopyright(0x00000029),
        PropertyArtist(0x0000002A),
        PropertyUserComment(0x0000002B),
        PropertyColorTemperature2(0x0000002C),
        PropertyColorTemperature3(0x0000002D),
        PropertyColorTemperature4(0x0000002E),
        PropertyFocusArea(0x0000002F),
        PropertyTint(0x00000030),
        PropertyHdrMode(0x00000031),

        /**
         * Breaks the run of codes from 1 to 0x31. fromValue(100) resolves here, but every code
         * from 0x32 to 99 comes back as PropertyUnknow.
         */
        PropertyDateTime(100),
        ;

        /**
         * Scans every constant in declaration order and compares its value. For example,
         * fromValue(0x0B) returns PropertyPictureStyle, while fromValue(0x32) matches nothing and
         * falls through to PropertyUnknow; fromValue(0) also yields PropertyUnknow, through its
         * own entry. All codes are distinct, so the first match is the only one.
         */
        public static PropertyId fromValue(int v) {
            for (PropertyId e : PropertyId.values()) {
                if (e.value == v)
                    return e;
            }
            return PropertyUnknow;
        }

        private final int value;

        private PropertyId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes passed to onCameraStartFailed. Unlike PropertyId, this enum has no reverse lookup,
     * only getValue.
     */
    enum ConnectFailedReason {
        ConnectFailedNotOpen(0x0086), ConnectFailedModeError(0x0087), ConnectFailedHasuNeedAuth(0xFFF0);

        private final int value;

        private ConnectFailedReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returned by getCurrentCameraConnectMode and reported through onCameraStarted and
     * onCameraStartFailed.
     */
    enum CameraConnectMode {
        UnKnow, PtpMtpMode, PtpMode, MtpMode, StorageMode, SwitchablePtpMtpMode
    }

    interface SwitchToPtpMtpCallback {
        void onPtpMtpResultCallback(String obj);
    }

    /**
     * Describes one property as delivered through onPropertyDescReceived: its id, whether it is
     * read-only, a raw dataType code, the current value, and a DescriptionValue.
     */
    class CameraPropDesc {
        public PropertyId propertyId;
        public boolean readOnly;
        public int dataType;
        public DataTypeValue currentValue;
        public DescriptionValue description;
    }

    /**
     * All switches start false, so a freshly constructed config turns none of them on until a
     * caller sets them.
     */
    class CameraConfig {
        public boolean bSupportNoSdcard = false;
        public boolean bSupportSonyPtpMtp = false;
        public boolean bFullProperty = false;
        public boolean bSupportSetProperty = false;
        public boolean bDisableHasselbladTethering = false;        //禁用哈苏webusb on
    }

    /**
     * Returned by getCameraCapabilities. Every flag starts false, so a capability counts as absent
     * unless an implementation sets it.
     */
    class CameraCapabilities {
        public boolean bSupportRating = false;
        public boolean bSupportDeleteCameraObject = false;
        public boolean bSupportReduceImage = false;
        public boolean bSupportPreview = false;
        public boolean bSupportSetCustomInfoToExif = false;
    }

    /**
     * The string fields start as empty strings rather than null, while vendorId and productId
     * start at 0.
     */
    class ConnectedCameraInfo {
        public String manufacture = "";
        public String deviceName = "";
        public int vendorId;
        public int productId;
        public String serialNumber = "";

        /**
         * For a new instance this yields ConnectedCameraInfo{manufacture='', deviceName='',
         * vendorId=0, productId=0, serialNumber=}. serialNumber is the only string printed without
         * quotes.
         */
        public String toString() {
            return "ConnectedCameraInfo{" +
                    "manufacture='" + manufacture + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", vendorId=" + vendorId +
                    ", productId=" + productId +
                    ", serialNumber=" + serialNumber +
                    '}';
        }
    }

    /**
     * Single event sink for connection success or failure, stop, no camera found, denied requests,
     * property values and descriptions, cardless image data, object add, remove and change, and
     * USB errors.
     */
    interface CameraListener {
        void onCameraStarted(Camera camera, String deviceName, int productId, int vendorId, CameraConnectMode connectMode);

        void onCameraStartFailed(ConnectFailedReason failedReason, String manufacture, String deviceName, int productId, int vendorId, CameraConnectMode connectMode);

        void onCameraStopped(Camera camera);

        /**
         * 未检测到相机
         */
        void onNoCameraFound();

        /**
         * @param requestCode PTP请求码
         * @param reasonCode  请求被拒绝的原因码
         */
        void onRequestDenied(int requestCode, int reasonCode);

        /**
         * value is typed Object, so a receiver has to check its runtime type for each property.
         */
        void onPropertyReceived(PropertyId propertyId, Object value);

        void onPropertyDescReceived(CameraPropDesc cameraPropDesc);

        /**
         * @param img  原图数据
         * @param exif EXIF数据
         */
        void onDataReceivedWithoutCard(String name, int chunkCount, ByteBuffer img, int imgLen, ByteBuffer exif, int exifLen);

        /**
         * An added object is reported together with its storage ID, whereas removal and content
         * change report only the handle.
         */
        void onObjectAdded(int handle, int storageID);

        void onObjectRemoved(int handle);

        void onObjectContentChange(int handle);

        void onUsbError(String reason, int usbErrCode);
    }

    interface ResultCallback {
        void onResultCallback(boolean result);
    }

    /**
     * Result sink accepted by getObjectInfo, getObjectContentInfo, getThumbImage, getOriginImage
     * and the combined image-and-thumb requests. Its five callbacks cover object info, content
     * info, thumbnail, original, and original plus thumbnail together.
     */
    interface ImageListener {
        void onObjectInfoReceived(int storageId, ObjectInfo objectInfo, String devicePath);

        /**
         * The default body is empty, so an implementer that never asks for content info does not
         * need to override it.
         */
        default void onObjectContentInfoReceived(ObjectInfo objectInfo, int ChunkCount, int status, PtpCameraControl.ObjectContentType objectContentType) {
        }

        void onThumbImageReceived(int handle, ObjectInfo objectInfo, ByteBuffer data, int dataLength, String filePath, String fileName);

        void onOriginImageReceived(int handle, ObjectInfo objectInfo, ByteBuffer data, int dataLength, String devicePath);

        void onOriginAndThumbImageReceived(int handle, ObjectInfo objectInfo, ByteBuffer data, int dataLength, ByteBuffer thumbData, int thumbDataLength);
    }

    /**
     * Accepted by getImageInChunks, getOriginVideo, getImageAndThumbInChunks and
     * getOriginVideoAndThumbImage. Each of its three callbacks carries the object handle.
     */
    interface StreamDataListener {
        void onStreamStart(int handle, ObjectInfo objectInfo);

        void onStreamReceived(int handle, ByteBuffer data, int dataLength);

        void onStreamEnd(int handle, ObjectInfo objectInfo, boolean bSucceed, String devicePath);
    }

    /**
     * Single-method counterpart of ImageListener.onOriginImageReceived, with the same parameters.
     * It is used by the getOriginImage and getReduceImage overloads that take the callback last.
     */
    interface ImageReceivedCallback {
        void onOriginImageReceived(int handle, ObjectInfo objectInfo, ByteBuffer data, int dataLength, String devicePath);
    }

    /**
     * Passed to getStoragesInfo, getImageHandles and getVideoHandles. Each callback also carries
     * the path argument given to the request.
     */
    interface StorageInfoListener {
        void onStorageFound(int storageId, String storageDesc, String devicePath);

        void onStorageFoundDone(ArrayMap<Integer, String> storages, String devicePath);

        void onImageHandlesReceived(int storageId, int[] AlHandles, String devicePath);

        void onVideoHandlesReceived(int storageId, int[] VlHandles, String devicePath);
    }

    interface LiveViewListener {
        void onLiveViewImageReceive(ByteBuffer img, int imgLen);
    }

    /**
     * Receives a map from Integer keys to Integer ratings for one storage ID, filled by
     * getCanonAllRatingInSdcard.
     */
    interface AllRatingCallback {
        void onCanonAllRatingReceived(int storageId, HashMap<Integer, Integer> ratingMaps);
    }

    /**
     * Same signature as ImageListener.onThumbImageReceived. It is used by the getThumbImage
     * overload that takes the callback last.
     */
    interface ThumbReceivedCallback {
        void onThumbImageReceived(int handle, ObjectInfo objectInfo, ByteBuffer data, int dataLength, String filePath, String fileName);
    }

    ConnectedCameraInfo getConnectedCameraInfo();

    CameraCapabilities getCameraCapabilities();

    String getDeviceInfo();

    String getDeviceName();

    String getCameraBuriedData();

    CameraConnectMode getCurrentCameraConnectMode();

    boolean sonyDynamicForceChangeConnectMode(final CameraConnectMode connectMode);

    void capture();

    void setLiveViewFps(final int fps);

    void setCustomInfo(String startString, final ResultCallback resultCallback);

    void setCameraRating(int handle, final int rating, final ResultCallback resultCallback);

    void clearPendingTasks();

    void deleteCameraObject(final int handle, final ResultCallback resultCallback);

    /**
     * Frames go to the listener given here; stopLiveView takes no listener.
     */
    void startLiveView(final LiveViewListener liveViewListener);

    void stopLiveView();

    void changePtpMtpMode(boolean bMode, SwitchToPtpMtpCallback switchToPtpMtpCallback);

    /**
     * Defaults magnification to 1, so getObjectInfo(l, h, true, false, p) becomes getObjectInfo(l,
     * h, true, false, p, 1). isThumb is a boxed Boolean, so null can reach the overload.
     */
    default void getObjectInfo(ImageListener listener, int objectHandle, Boolean isThumb, boolean isOrigin, String path) {
        getObjectInfo(listener, objectHandle, isThumb, isOrigin, path, 1);
    }

    void getObjectInfo(ImageListener listener, int objectHandle, Boolean isThumb, boolean isOrigin, String filePath, int magnification);

    void getObjectContentInfo(ImageListener listener, int objectHandle);

    /**
     * Forwards with magnification 1.
     */
    default void getOriginImage(ImageListener listener, int objectHandle, String path) {
        getOriginImage(listener, objectHandle, path, 1);
    }

    void getOriginImage(ImageListener listener, int objectHandle, String path, int magnification);

    void getOriginImage(int objectHandle, String path, int magnification, ImageReceivedCallback callback);

    void getImageAndThumbInChunks(Camera.StreamDataListener streamDataListener, Camera.ImageListener imageListener, int objectHandle);

    void getOriginImageAndThumbImage(ImageListener listener, int handle);

    void getOriginVideoAndThumbImage(StreamDataListener streamDataListener, ImageListener imageListener, int handle);

    /**
     * Forwards with magnification 1 to the chunked overload.
     */
    default void getImageInChunks(Camera.StreamDataListener streamDataListener, int objectHandle, String path) {
        getImageInChunks(streamDataListener, objectHandle, path, 1);
    }

    void getImageInChunks(Camera.StreamDataListener streamDataListener, int objectHandle, String path, int magnification);

    /**
     * Forwards with magnification 1.
     */
    default void getOriginVideo(Camera.StreamDataListener streamDataListener, int objectHandle, String path) {
        getOriginVideo(streamDataListener, objectHandle, path, 1);
    }

    void getOriginVideo(Camera.StreamDataListener streamDataListener, int objectHandle, String path, int magnification);

    /**
     * Both typed setters below funnel into this call, so an implementer only has to handle a
     * DataTypeValue.
     */
    void setProperty(PropertyId propertyId, DataTypeValue dataTypeValue);

    /**
     * Wraps the text with DataTypeValue.string before calling setProperty.
     */
    default void setStringProperty(PropertyId propertyId, String stringValue) {
        setProperty(propertyId, DataTypeValue.string(stringValue));
    }

    /**
     * Builds the value with DataTypeValue.create(dataType, intValue), so the caller must supply
     * the matching data type code along with the number.
     */
    default void setValueProperty(PropertyId propertyId, long intValue, int dataType) {
        setProperty(propertyId, DataTypeValue.create(dataType, intValue));
    }

    /**
     * The three shorthands all pass a null fileName. This one passes no ObjectInfo and useCache
     * TRUE, the next passes the caller's useCache, and the ObjectInfo variant forces useCache
     * FALSE.
     */
    default void getThumbImage(ImageListener listener, int objectHandle, String path) {
        getThumbImage(listener, objectHandle, null, Boolean.TRUE, null, path);
    }

    default void getThumbImage(ImageListener listener, int objectHandle, Boolean useCache, String path) {
        getThumbImage(listener, objectHandle, null, useCache, null, path);
    }

    default void getThumbImage(ImageListener listener, int objectHandle, ObjectInfo objectInfo, String path) {
        getThumbImage(listener, objectHandle, objectInfo, Boolean.FALSE, null, path);
    }

    void getThumbImage(ImageListener listener, int objectHandle, ObjectInfo objectInfo, Boolean useCache, String fileName, String filePath);

    /**
     * Takes the same inputs as the listener form; only the result sink differs.
     */
    void getThumbImage(int objectHandle, ObjectInfo objectInfo, Boolean useCache, String fileName, String filePath, ThumbReceivedCallback thumbReceivedCallback);

    /**
     * Single-format variant that forwards with a null path. The array overloads below accept
     * several formats at once.
     */
    @Deprecated
    default void getImageHandles(StorageInfoListener listener, int storageId, PtpCameraControl.CameraImageFormat imageFormat) {
        getImageHandles(listener, storageId, imageFormat, null);
    }

    @Deprecated
    void getImageHandles(StorageInfoListener listener, int storageId, PtpCameraControl.CameraImageFormat imageFormat, String path);

    /**
     * Forwards with a null path.
     */
    default void getImageHandles(StorageInfoListener listener, int storageId, PtpCameraControl.CameraImageFormat[] imageFormat) {
        getImageHandles(listener, storageId, imageFormat, null);
    }

    void getImageHandles(StorageInfoListener listener, int storageId, PtpCameraControl.CameraImageFormat[] imageFormat, String path);

    /**
     * Forwards with a null path.
     */
    default void getVideoHandles(StorageInfoListener listener, int storageId) {
        getVideoHandles(listener, storageId, null);
    }

    void getVideoHandles(StorageInfoListener listener, int storageId, String path);

    /**
     * Forwards with a null path.
     */
    default void getStoragesInfo(StorageInfoListener listener) {
        getStoragesInfo(listener, null);
    }

    void getStoragesInfo(StorageInfoListener listener, String path);

    void getCanonAllRatingInSdcard(int objectFormat, final PtpCameraControl.CameraImageFormat[] imageFormats, AllRatingCallback allRatingCallback);

    /**
     * Forwards with 1 as the third argument.
     */
    default void getReduceImage(int handle, String path, ImageReceivedCallback callback) {
        getReduceImage(handle, path, 1, callback);
    }

    void getReduceImage(int handle, String path, int i, ImageReceivedCallback callback);

    /**
     * Both static helpers delegate to PtpCameraControl, so callers can format a property name or
     * value without a Camera instance.
     */
    static String getPropertyString(Camera.PropertyId propertyId) {
        return PtpCameraControl.getPropertyString(propertyId);
    }

    static String getPropertyValueString(Camera.PropertyId propertyId, int value) {
        return PtpCameraControl.getPropertyValueString(propertyId, value);
    }
}
