// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves) and for the camera on the cable: PtpCameraControl is the library's USB Camera. This one
// plays a camera whose card (one storage) holds the image files of the folder that the system
// property "ptp.camera.card" names (`bash stubs/console/start -Dptp.camera.card=DIR`). Opened on a
// USB device, it reports onCameraStarted, or onNoCameraFound when no folder is named and
// onCameraStartFailed when the folder is missing; an image file added to the folder while it is
// open gives onObjectAdded, and its device leaving UsbManager's list stops it (onCameraStopped).
// It answers the members the app calls from the files: storages, image handles by format, object
// info, thumbnails (the EXIF one, else the image scaled down), originals (whole or in chunks) and
// ratings (XMP xmp:Rating). Every other member is refused: CameraListener.onRequestDenied with the
// PTP response OperationNotSupported, or a false ResultCallback. Requests run one at a time on a
// worker thread, as in a PTP session; a request that fails is denied the same way.
package com.ixribex.cameraptp.ptp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.util.ArrayMap;

import com.ixribex.cameraptp.ptp.model.DataTypeValue;
import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PtpCameraControl implements Camera {

    /** The kinds of image object a storage listing can be asked for. */
    public enum CameraImageFormat {
        jpgImage, rawImage, hifImage
    }

    /**
     * The kind of content reported with ImageListener.onObjectContentInfoReceived. Its values are
     * not known from the app's code.
     */
    public enum ObjectContentType {
    }

    public static final String CARD_PROPERTY = "ptp.camera.card";
    private static final int STORAGE_ID = 0x00010001;
    private static final int CHUNK_SIZE = 1 << 20;
    private static final int THUMB_SIDE = 160;
    // PTP operation and response codes
    private static final int GET_OBJECT_HANDLES = 0x1007, GET_OBJECT_INFO = 0x1008, GET_OBJECT = 0x1009,
            GET_THUMB = 0x100A, INITIATE_CAPTURE = 0x100E, SET_DEVICE_PROP_VALUE = 0x1016, GET_PARTIAL_OBJECT = 0x101B;
    private static final int GENERAL_ERROR = 0x2002, OPERATION_NOT_SUPPORTED = 0x2005, INVALID_OBJECT_HANDLE = 0x2009;
    private static final Set<String> RAW_EXTENSIONS = Set.of("RAW", "NEF", "DNG", "3FR", "CR2", "CR3", "ARW", "RAF", "ORF", "RW2", "PEF", "SRW", "IIQ");
    private static final Pattern RATING = Pattern.compile("xmp:Rating(?:=\"|>)(\\d)");
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "ptp-camera");
        t.setDaemon(true);
        return t;
    };

    private final UsbDevice device;
    private final UsbManager usbManager;
    private final CameraListener listener;
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), DAEMON);
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(DAEMON);
    /** The card's image files by object handle (1, 2, ... in the order they were found). */
    private final Map<Integer, File> objects = new ConcurrentHashMap<>();
    private File card;

    public PtpCameraControl(Context context, UsbDevice device, CameraListener listener) {
        this.device = device;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        worker.execute(this::open);
    }

    private void open() {
        String path = System.getProperty(CARD_PROPERTY);
        if (path == null) {
            listener.onNoCameraFound();
            return;
        }
        card = new File(path);
        if (!card.isDirectory()) {
            listener.onCameraStartFailed(ConnectFailedReason.ConnectFailedNotOpen, device.getManufacturerName(),
                    device.getProductName(), device.getProductId(), device.getVendorId(), CameraConnectMode.PtpMode);
            return;
        }
        scan(false);
        boolean listed = usbManager.getDeviceList().containsKey(device.getDeviceName());
        watcher.scheduleWithFixedDelay(() -> watch(listed), 500, 500, TimeUnit.MILLISECONDS);
        listener.onCameraStarted(this, device.getProductName(), device.getProductId(), device.getVendorId(), CameraConnectMode.PtpMode);
    }

    /** Stops once a device UsbManager listed is gone; else reports the card's new files. */
    private void watch(boolean listed) {
        if (listed && !usbManager.getDeviceList().containsKey(device.getDeviceName())) {
            watcher.shutdown();
            worker.shutdownNow();
            listener.onCameraStopped(this);
        } else {
            scan(true);
        }
    }

    private synchronized void scan(boolean report) {
        File[] files = card.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (format(f) != null && !objects.containsValue(f)) {
                int handle = objects.size() + 1;
                objects.put(handle, f);
                if (report) {
                    listener.onObjectAdded(handle, STORAGE_ID);
                }
            }
        }
    }

    private static CameraImageFormat format(File f) {
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toUpperCase(Locale.ROOT);
        if (!f.isFile()) {
            return null;
        }
        if (ext.equals("JPG") || ext.equals("JPEG")) {
            return CameraImageFormat.jpgImage;
        }
        if (ext.equals("HIF") || ext.equals("HEIF") || ext.equals("HEIC")) {
            return CameraImageFormat.hifImage;
        }
        return RAW_EXTENSIONS.contains(ext) ? CameraImageFormat.rawImage : null;
    }

    private interface Task {
        void run() throws IOException;
    }

    private void request(int operation, Task task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (IOException e) {
                listener.onRequestDenied(operation, e instanceof FileNotFoundException ? INVALID_OBJECT_HANDLE : GENERAL_ERROR);
            }
        });
    }

    private void refuse(int operation) {
        listener.onRequestDenied(operation, OPERATION_NOT_SUPPORTED);
    }

    private File file(int handle) throws FileNotFoundException {
        File f = objects.get(handle);
        if (f == null || !f.isFile()) {
            throw new FileNotFoundException("object " + handle);
        }
        return f;
    }

    private int[] handles(int storageId, CameraImageFormat[] formats) {
        List<CameraImageFormat> wanted = Arrays.asList(formats);
        return objects.entrySet().stream()
                .filter(e -> storageId == STORAGE_ID && wanted.contains(format(e.getValue())))
                .mapToInt(Map.Entry::getKey).sorted().toArray();
    }

    private static BitmapFactory.Options bounds(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o;
    }

    private ObjectInfo info(int handle) throws IOException {
        File f = file(handle);
        ObjectInfo info = new ObjectInfo();
        CameraImageFormat format = format(f);
        info.storageId = STORAGE_ID;
        info.objectFormat = format == CameraImageFormat.jpgImage ? 0x3801 : format == CameraImageFormat.hifImage ? 0x3800 : 0x3000;
        info.objectCompressedSize = (int) f.length();
        info.filename = f.getName();
        BitmapFactory.Options o = bounds(f);
        ExifInterface exif = new ExifInterface(f);
        info.imagePixWidth = o.outWidth > 0 ? o.outWidth : exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        info.imagePixHeight = o.outHeight > 0 ? o.outHeight : exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        info.captureDate = taken != null && taken.length() == 19 ? taken.replace(":", "").replace(' ', 'T')
                : new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(f.lastModified()));
        return info;
    }

    /** The EXIF thumbnail, else the image decoded and scaled to fit THUMB_SIDE, as a JPEG. */
    private byte[] thumb(int handle) throws IOException {
        File f = file(handle);
        byte[] embedded = new ExifInterface(f).getThumbnailBytes();
        if (embedded != null) {
            return embedded;
        }
        BitmapFactory.Options o = bounds(f);
        o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / THUMB_SIDE);
        o.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(f.getPath(), o);
        if (image == null) {
            throw new IOException("no thumbnail for " + f);
        }
        float scale = Math.min(1f, (float) THUMB_SIDE / Math.max(image.getWidth(), image.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    private void sendThumb(ImageListener listener, int handle, String fileName, String filePath) throws IOException {
        byte[] thumb = thumb(handle);
        listener.onThumbImageReceived(handle, info(handle), ByteBuffer.wrap(thumb), thumb.length, filePath, fileName);
    }

    private void sendOrigin(ImageListener listener, int handle, String path) throws IOException {
        byte[] data = Files.readAllBytes(file(handle).toPath());
        listener.onOriginImageReceived(handle, info(handle), ByteBuffer.wrap(data), data.length, path);
    }

    private void sendInChunks(StreamDataListener stream, int handle, String path) throws IOException {
        ObjectInfo info = info(handle);
        boolean read = true;
        stream.onStreamStart(handle, info);
        try (FileInputStream in = new FileInputStream(file(handle))) {
            byte[] chunk = new byte[CHUNK_SIZE];
            for (int n; (n = in.read(chunk)) > 0; ) {
                stream.onStreamReceived(handle, ByteBuffer.wrap(chunk, 0, n), n);
            }
        } catch (IOException e) {
            read = false;
        }
        stream.onStreamEnd(handle, info, read, path);
    }

    @Override
    public void getStoragesInfo(StorageInfoListener listener, String path) {
        request(0x1004, () -> {
            ArrayMap<Integer, String> storages = new ArrayMap<>();
            storages.put(STORAGE_ID, card.getName());
            listener.onStorageFound(STORAGE_ID, card.getName(), path);
            listener.onStorageFoundDone(storages, path);
        });
    }

    @Override
    public void getImageHandles(StorageInfoListener listener, int storageId, CameraImageFormat[] imageFormat, String path) {
        request(GET_OBJECT_HANDLES, () -> listener.onImageHandlesReceived(storageId, handles(storageId, imageFormat), path));
    }

    @Override
    public void getObjectInfo(ImageListener listener, int objectHandle, Boolean isThumb, boolean isOrigin, String filePath, int magnification) {
        request(GET_OBJECT_INFO, () -> {
            listener.onObjectInfoReceived(STORAGE_ID, info(objectHandle), filePath);
            if (Boolean.TRUE.equals(isThumb)) {
                sendThumb(listener, objectHandle, null, filePath);
            }
            if (isOrigin) {
                sendOrigin(listener, objectHandle, filePath);
            }
        });
    }

    @Override
    public void getThumbImage(ImageListener listener, int objectHandle, ObjectInfo objectInfo, Boolean useCache, String fileName, String filePath) {
        request(GET_THUMB, () -> sendThumb(listener, objectHandle, fileName, filePath));
    }

    @Override
    public void getOriginImage(ImageListener listener, int objectHandle, String path, int magnification) {
        request(GET_OBJECT, () -> sendOrigin(listener, objectHandle, path));
    }

    @Override
    public void getOriginImageAndThumbImage(ImageListener listener, int handle) {
        request(GET_OBJECT, () -> {
            byte[] data = Files.readAllBytes(file(handle).toPath());
            byte[] thumb = thumb(handle);
            listener.onOriginAndThumbImageReceived(handle, info(handle), ByteBuffer.wrap(data), data.length, ByteBuffer.wrap(thumb), thumb.length);
        });
    }

    @Override
    public void getImageInChunks(StreamDataListener streamDataListener, int objectHandle, String path, int magnification) {
        request(GET_PARTIAL_OBJECT, () -> sendInChunks(streamDataListener, objectHandle, path));
    }

    @Override
    public void getImageAndThumbInChunks(StreamDataListener streamDataListener, ImageListener imageListener, int objectHandle) {
        request(GET_PARTIAL_OBJECT, () -> {
            sendThumb(imageListener, objectHandle, null, null);
            sendInChunks(streamDataListener, objectHandle, null);
        });
    }

    /** The app passes the storage to read as the first argument (the interface names it objectFormat). */
    @Override
    public void getCanonAllRatingInSdcard(int storageId, CameraImageFormat[] imageFormats, AllRatingCallback allRatingCallback) {
        request(GET_OBJECT_INFO, () -> {
            HashMap<Integer, Integer> ratings = new HashMap<>();
            for (int handle : handles(storageId, imageFormats)) {
                Matcher m = RATING.matcher(new String(Files.readAllBytes(file(handle).toPath()), StandardCharsets.ISO_8859_1));
                ratings.put(handle, m.find() ? Integer.parseInt(m.group(1)) : 0);
            }
            allRatingCallback.onCanonAllRatingReceived(storageId, ratings);
        });
    }

    @Override
    public void clearPendingTasks() {
        worker.getQueue().clear();
    }

    // Members the app doesn't call: refused.

    @Override
    public ConnectedCameraInfo getConnectedCameraInfo() {
        return null;
    }

    @Override
    public CameraCapabilities getCameraCapabilities() {
        return new CameraCapabilities();
    }

    @Override
    public String getDeviceInfo() {
        return null;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public String getCameraBuriedData() {
        return null;
    }

    @Override
    public CameraConnectMode getCurrentCameraConnectMode() {
        return CameraConnectMode.PtpMode;
    }

    @Override
    public boolean sonyDynamicForceChangeConnectMode(CameraConnectMode connectMode) {
        return false;
    }

    @Override
    public void capture() {
        refuse(INITIATE_CAPTURE);
    }

    @Override
    public void setLiveViewFps(int fps) {
        refuse(SET_DEVICE_PROP_VALUE);
    }

    @Override
    public void setCustomInfo(String startString, ResultCallback resultCallback) {
        resultCallback.onResultCallback(false);
    }

    @Override
    public void setCameraRating(int handle, int rating, ResultCallback resultCallback) {
        resultCallback.onResultCallback(false);
    }

    @Override
    public void deleteCameraObject(int handle, ResultCallback resultCallback) {
        resultCallback.onResultCallback(false);
    }

    @Override
    public void startLiveView(LiveViewListener liveViewListener) {
        refuse(0);
    }

    @Override
    public void stopLiveView() {
        refuse(0);
    }

    @Override
    public void changePtpMtpMode(boolean bMode, SwitchToPtpMtpCallback switchToPtpMtpCallback) {
        refuse(0);
    }

    @Override
    public void getObjectContentInfo(ImageListener listener, int objectHandle) {
        refuse(GET_OBJECT_INFO);
    }

    @Override
    public void getOriginImage(int objectHandle, String path, int magnification, ImageReceivedCallback callback) {
        refuse(GET_OBJECT);
    }

    @Override
    public void getOriginVideoAndThumbImage(StreamDataListener streamDataListener, ImageListener imageListener, int handle) {
        refuse(GET_OBJECT);
    }

    @Override
    public void getOriginVideo(StreamDataListener streamDataListener, int objectHandle, String path, int magnification) {
        refuse(GET_OBJECT);
    }

    @Override
    public void setProperty(PropertyId propertyId, DataTypeValue dataTypeValue) {
        refuse(SET_DEVICE_PROP_VALUE);
    }

    @Override
    public void getThumbImage(int objectHandle, ObjectInfo objectInfo, Boolean useCache, String fileName, String filePath, ThumbReceivedCallback thumbReceivedCallback) {
        refuse(GET_THUMB);
    }

    @Override
    public void getImageHandles(StorageInfoListener listener, int storageId, CameraImageFormat imageFormat, String path) {
        refuse(GET_OBJECT_HANDLES);
    }

    @Override
    public void getVideoHandles(StorageInfoListener listener, int storageId, String path) {
        refuse(GET_OBJECT_HANDLES);
    }

    @Override
    public void getReduceImage(int handle, String path, int i, ImageReceivedCallback callback) {
        refuse(GET_OBJECT);
    }

    /**
     * The key the app uses for a property: the constant's name (e.g. "PropertyDriveMode", as
     * CameraPhotoPropertyType.PROPERTY_DRIVE_MODE expects).
     */
    public static String getPropertyString(Camera.PropertyId propertyId) {
        return propertyId.name();
    }

    /**
     * The text of a raw property value. Without the library's per-vendor value tables this is the
     * number itself, which CameraPhotoPropertyType.formatValue replaces by its own label.
     */
    public static String getPropertyValueString(Camera.PropertyId propertyId, int value) {
        return String.valueOf(value);
    }
}
