/*
 * Callback for images received from a PTP camera, adding handle, object info, data buffer, size
 * and name.
 */
package app.camera;

import com.ixribex.cameraptp.ptp.Camera;
import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

public interface PtpImageReceiver extends Camera.ImageReceivedCallback {

    void onImageReceived(int handle, @Nullable ObjectInfo objectInfo, @Nullable ByteBuffer buffer, int size, @Nullable String name);
}
