/*
 * Adds one method to the camera library's image-received callback, reporting a handle, a byte
 * total and optional info, data and message.
 */
package app.camera;

import com.ixribex.cameraptp.ptp.Camera;
import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

public interface ObjectCallback extends Camera.ImageReceivedCallback {

    void onObjectReceived(int handle, @Nullable ObjectInfo objectInfo,
                         @Nullable ByteBuffer data, int totalBytes, @Nullable String message);
}
