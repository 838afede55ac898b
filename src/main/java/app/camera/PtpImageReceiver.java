package app.camera;

import com.ixribex.cameraptp.ptp.Camera;
import com.ixribex.cameraptp.ptp.model.ObjectInfo;

import java.nio.ByteBuffer;

import o80.m_2;

/**
 * Image callback passing handle, object info, buffer, size and name.
 */
public interface PtpImageReceiver extends Camera.ImageReceivedCallback {

    void onImageReceived(int handle, @m_2 ObjectInfo objectInfo, @m_2 ByteBuffer buffer, int size, @m_2 String name);
}
