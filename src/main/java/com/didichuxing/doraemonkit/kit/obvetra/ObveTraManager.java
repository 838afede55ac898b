/*
 * A lazily created, process-wide manager for device-to-device transfer. init makes one
 * TransferHandler and one NsdDeviceDiscovery on the application context and wires each of their
 * events to a lambda that reads the matching callback field when the event arrives, so callers may
 * set callbacks before or after init. startDiscovery starts the web server on TRANSFER_PORT before
 * registering with NSD. The send methods look the peer up in discovery's list and pass this
 * device's identity from getLocalDevice. Methods that change context, server or discovery are
 * synchronized; getters and callback setters are not.
 */
package com.didichuxing.doraemonkit.kit.obvetra;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.didichuxing.doraemonkit.kit.devicetransfer.discovery.NsdDeviceDiscovery;
import com.didichuxing.doraemonkit.kit.devicetransfer.server.TransferWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.remote.RemoteDevice;
import app.remote.TransferRequest;
import app.remote.TransferStatus;
import app.remote.TransferTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import transfer.TransferHandler;

/**
 * Device transfer ("ObveTra") for the whole process: the transfer web server that peers call, the
 * NSD registration and discovery that announce it, and the TransferHandler that runs the transfers.
 * Callbacks set here are read when an event happens, so setting them again replaces the earlier
 * ones. Nothing works before {@link #init(Context)}.
 */
public final class ObveTraManager {
    private static final String TAG = "ObveTraManager";
    /** Port of the transfer web server; peers read it from the NSD TXT record. */
    public static final int TRANSFER_PORT = 9089;
    /**
     * Reported to Flutter as protocolVersion in getTransferServiceInfo, running or not.
     */
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Volatile so that getInstance's unlocked first check sees a fully constructed object.
     */
    private static volatile ObveTraManager instance;

    /**
     * Doubles as the init flag: null means init has not run, and most methods then do nothing or
     * return empty values.
     */
    private Context context;
    private TransferHandler transferHandler;
    private NsdDeviceDiscovery discovery;
    private TransferWebServer server;
    /**
     * Volatile because isDiscoveryRunning reads it without the lock; it records the last start or
     * stop call, not whether NSD registration succeeded.
     */
    private volatile boolean discoveryRunning;

    /**
     * Each callback is null until its setter runs, and a null callback drops its event.
     */
    private Function1<? super RemoteDevice, Unit> onDeviceDiscovered;
    private Function1<? super String, Unit> onDeviceLost;
    private Function1<? super TransferRequest, Unit> onTransferRequest;
    private Function3<? super String, ? super Double, ? super Long, Unit> onTransferProgress;
    private Function1<? super TransferTask, Unit> onTransferComplete;
    private Function2<? super String, ? super String, Unit> onTransferError;
    private Function2<? super String, ? super String, Unit> onTextReceived;
    private Function3<? super String, ? super String, ? super String, Unit> onFileReceived;

    private ObveTraManager() {
    }

    @NonNull
    public static ObveTraManager getInstance() {
        // The lock is taken only while no instance exists; the second check stops two threads that
        // both saw null from making two managers.
        if (instance == null) {
            synchronized (ObveTraManager.class) {
                if (instance == null) {
                    instance = new ObveTraManager();
                }
            }
        }
        return instance;
    }

    /** Creates the handler and the discovery once; later calls do nothing. */
    public synchronized void init(@NonNull Context ctx) {
        // A later init is ignored even with a different Context.
        if (context != null) {
            return;
        }
        // The application context is kept so the singleton holds no Activity.
        context = ctx.getApplicationContext();
        transferHandler = new TransferHandler(context);
        // Each lambda reads its field when invoked, and returns Unit.INSTANCE to satisfy the
        // Kotlin function type.
        transferHandler.setOnProgress((id, progress, bytes) -> {
            if (onTransferProgress != null) onTransferProgress.invoke(id, progress, bytes);
            return Unit.INSTANCE;
        });
        transferHandler.setOnTransferChanged(task -> {
            // Only a change to completed reaches onTransferComplete; changes to any other status
            // are not forwarded from here.
            if (task.getStatus() == TransferStatus.completed && onTransferComplete != null) {
                onTransferComplete.invoke(task);
            }
            return Unit.INSTANCE;
        });
        transferHandler.setOnError((id, error) -> {
            if (onTransferError != null) onTransferError.invoke(id, error);
            return Unit.INSTANCE;
        });
        transferHandler.setOnTextReceived((from, text) -> {
            if (onTextReceived != null) onTextReceived.invoke(from, text);
            return Unit.INSTANCE;
        });
        transferHandler.setOnFileReceived((from, path, name) -> {
            if (onFileReceived != null) onFileReceived.invoke(from, path, name);
            return Unit.INSTANCE;
        });
        transferHandler.setOnRequestReceived(request -> {
            if (onTransferRequest != null) onTransferRequest.invoke(request);
            return Unit.INSTANCE;
        });
        // A peer that announces itself over HTTP counts as discovered, as if NSD had found it.
        transferHandler.setOnDeviceAnnounced(device -> {
            // discovery is read when the lambda runs; it is assigned further down in this same
            // init call.
            discovery.addDiscoveredDevice(device);
            if (onDeviceDiscovered != null) onDeviceDiscovered.invoke(device);
            return Unit.INSTANCE;
        });
        discovery = new NsdDeviceDiscovery(context);
        discovery.setOnDeviceDiscovered(device -> {
            if (onDeviceDiscovered != null) onDeviceDiscovered.invoke(device);
            return Unit.INSTANCE;
        });
        discovery.setOnDeviceLost(deviceId -> {
            if (onDeviceLost != null) onDeviceLost.invoke(deviceId);
            return Unit.INSTANCE;
        });
    }

    @Nullable
    public TransferHandler getTransferHandler() {
        return transferHandler;
    }

    // ─── transfer service ───────────────────────────────────────────────────

    public synchronized void startTransferService() {
        // Does nothing before init, and leaves a live server alone, so repeated calls start at
        // most one server.
        if (context == null || isTransferServiceRunning()) {
            return;
        }
        try {
            // The server is stored only after start returns; if start throws (a port in use, say),
            // the error is logged and the field keeps its earlier value.
            TransferWebServer webServer = new TransferWebServer(context, TRANSFER_PORT);
            webServer.start();
            server = webServer;
            Log.i(TAG, "transfer service started on port " + TRANSFER_PORT);
        } catch (Exception e) {
            Log.e(TAG, "transfer service failed to start: " + e.getMessage());
        }
    }

    public synchronized void stopTransferService() {
        // Clearing the field lets the next startTransferService build a fresh server.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public boolean isTransferServiceRunning() {
        // Reads the field once, since this method is not synchronized and the field can change
        // meanwhile.
        TransferWebServer webServer = server;
        return webServer != null && webServer.isAlive();
    }

    /** {isRunning, port, url, protocolVersion}; port 0 and a null url while stopped. */
    @NonNull
    public Map<String, Object> getTransferServiceInfo() {
        boolean running = isTransferServiceRunning();
        // The address is looked up only while the server is alive.
        String ip = running ? localIpAddress() : null;
        Map<String, Object> info = new HashMap<>();
        info.put("isRunning", running);
        info.put("port", running ? TRANSFER_PORT : 0);
        info.put("url", ip == null ? null : "http://" + ip + ":" + TRANSFER_PORT);
        info.put("protocolVersion", PROTOCOL_VERSION);
        return info;
    }

    // ─── discovery ──────────────────────────────────────────────────────────

    /** Registers this device under the transfer port and browses for peers; starts the service first. */
    public synchronized void startDiscovery() {
        // Returns before init, so neither the server nor the flag changes.
        if (discovery == null) {
            return;
        }
        // startTransferService logs and swallows a start failure, so NSD registration goes ahead
        // even when the server did not start.
        startTransferService();
        discovery.startDiscovery(TRANSFER_PORT);
        discoveryRunning = true;
    }

    public synchronized void stopDiscovery() {
        if (discovery != null) {
            discovery.stopDiscovery();
        }
        // Cleared even when discovery is null.
        discoveryRunning = false;
    }

    public boolean isDiscoveryRunning() {
        return discoveryRunning;
    }

    @NonNull
    public List<RemoteDevice> getDiscoveredDevices() {
        // An empty list before init.
        return discovery == null ? Collections.emptyList() : discovery.getDiscoveredDevices();
    }

    /** This device as peers see it, or null before discovery registered it. */
    @Nullable
    public RemoteDevice getLocalDevice() {
        return discovery == null ? null : discovery.getLocalDevice();
    }

    // ─── transfers ──────────────────────────────────────────────────────────

    /** Sends text to a discovered peer; blocks until the peer answered. */
    public boolean sendText(@NonNull String deviceId, @NonNull String text) {
        // The peer must be in discovery's list; ids are compared exactly.
        RemoteDevice device = findDevice(deviceId);
        if (device == null || transferHandler == null) {
            return false;
        }
        // Before NSD registration the sender goes out with an empty id and the device model as its
        // name.
        RemoteDevice local = getLocalDevice();
        return transferHandler.sendText(deviceId, device.getIp(), device.getPort(), text,
                local == null ? "" : local.getId(),
                local == null ? android.os.Build.MODEL : local.getName(),
                "android");
    }

    /** Starts sending a file to a discovered peer; answers the transfer id, or "" for an unknown peer. */
    @NonNull
    public String sendFile(@NonNull String deviceId, @NonNull String filePath) {
        RemoteDevice device = findDevice(deviceId);
        if (device == null || transferHandler == null) {
            return "";
        }
        RemoteDevice local = getLocalDevice();
        // Answers whatever id the handler assigns; the final argument is passed as null.
        return transferHandler.startFileTransfer(deviceId, device.getIp(), device.getPort(), filePath,
                local == null ? "" : local.getId(), null);
    }

    /** Writes the image to the transfer cache, then sends it like a file. */
    @NonNull
    public String sendImage(@NonNull String deviceId, @NonNull byte[] imageData, @Nullable String fileName) throws Exception {
        // Before init nothing is written and "" is returned.
        if (context == null) {
            return "";
        }
        File dir = new File(context.getCacheDir(), "garvira_transfer");
        // The result of mkdirs is not checked; if the directory cannot be made, opening the stream
        // below throws to the caller.
        dir.mkdirs();
        // Only the last path segment of a supplied name is kept, so "a/b/photo.png" is written as
        // photo.png in the cache directory; a null or blank name becomes image_<millis>.jpg.
        String name = fileName == null || fileName.trim().isEmpty()
                ? "image_" + System.currentTimeMillis() + ".jpg"
                : new File(fileName).getName();
        // A file already there with the same name is overwritten.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(imageData);
        }
        // The peer is looked up only here, after the image has been written.
        return sendFile(deviceId, file.getAbsolutePath());
    }

    public boolean acceptTransfer(@NonNull String transferId) {
        // False before init; otherwise the handler's answer for that id.
        return transferHandler != null && transferHandler.acceptTransfer(transferId);
    }

    public boolean rejectTransfer(@NonNull String transferId) {
        return transferHandler != null && transferHandler.rejectTransfer(transferId);
    }

    public boolean cancelTransfer(@NonNull String transferId) {
        return transferHandler != null && transferHandler.cancelTransfer(transferId);
    }

    @Nullable
    public TransferTask getTransfer(@NonNull String transferId) {
        // Null before init or for an id the handler does not know.
        return transferHandler == null ? null : transferHandler.getTask(transferId);
    }

    @NonNull
    public List<TransferTask> getActiveTransfers() {
        return transferHandler == null ? Collections.emptyList() : transferHandler.getActiveTasks();
    }

    // ─── callbacks ──────────────────────────────────────────────────────────

    public void setOnDeviceDiscovered(@Nullable Function1<? super RemoteDevice, Unit> callback) {
        // Replaces any earlier callback; null turns the event off.
        onDeviceDiscovered = callback;
    }

    public void setOnDeviceLost(@Nullable Function1<? super String, Unit> callback) {
        onDeviceLost = callback;
    }

    public void setOnTransferRequest(@Nullable Function1<? super TransferRequest, Unit> callback) {
        onTransferRequest = callback;
    }

    public void setOnTransferProgress(@Nullable Function3<? super String, ? super Double, ? super Long, Unit> callback) {
        onTransferProgress = callback;
    }

    public void setOnTransferComplete(@Nullable Function1<? super TransferTask, Unit> callback) {
        onTransferComplete = callback;
    }

    public void setOnTransferError(@Nullable Function2<? super String, ? super String, Unit> callback) {
        onTransferError = callback;
    }

    public void setOnTextReceived(@Nullable Function2<? super String, ? super String, Unit> callback) {
        onTextReceived = callback;
    }

    public void setOnFileReceived(@Nullable Function3<? super String, ? super String, ? super String, Unit> callback) {
        onFileReceived = callback;
    }

    // ─── helpers ────────────────────────────────────────────────────────────

    @Nullable
    private RemoteDevice findDevice(String deviceId) {
        // A linear search over the list discovery returns on each call.
        for (RemoteDevice device : getDiscoveredDevices()) {
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /** The first non-loopback IPv4 address of an interface that is up. */
    @Nullable
    private static String localIpAddress() {
        // Any exception from the interface lookup is logged and yields null.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers a lookup that returns no enumeration.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) continue;
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // The first IPv4 address in enumeration order wins, so with Wi-Fi and mobile
                    // both up, whichever interface is listed first decides the url; IPv6 addresses
                    // are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "local address unavailable: " + e.getMessage());
        }
        return null;
    }
}
