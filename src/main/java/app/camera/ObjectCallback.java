package app.camera;

import com.ixribex.cameraptp.ptp.Camera;
import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

import w90.m_2;

/**
 * Implementers also get every Camera.ImageReceivedCallback event; this adds a per-object delivery.
 */
public interface ObjectCallback extends Camera.ImageReceivedCallback {

    void onObjectReceived(int handle, @m_2 ObjectInfo objectInfo,
                         @m_2 ByteBuffer data, int totalBytes, @m_2 String message);
}
