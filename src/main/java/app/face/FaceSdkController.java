/*
 * Declares the operations a verification host provides: readiness and initialization, network and
 * storage configuration, a shared executor, token access, starting a verification whose results go
 * to an OcrCallback, UI hooks, and saving captured image and video bytes.
 */
package app.face;

import android.app.Activity;

import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.network.model.NetworkEnv;

import java.util.concurrent.ExecutorService;

public interface FaceSdkController {
    boolean isReady();
    void init();
    NetworkEnv getNetworkEnv();
    OSSConfig getOssConfig();
    ExecutorService getExecutor();
    void setBizToken(String bizToken);
    String getToken();
    /**
     * Takes the network settings and the token as arguments instead of reading them from
     * getNetworkEnv or getToken, so the caller chooses which values to pass.
     */
    void startVerify(NetworkEnv networkEnv, String bizToken, String language, boolean enableMirror, String metaInfo, OcrCallback ocrCallback);
    void showMessage(String title, String message);
    Class<? extends Activity> getActivityClass();
    ZIMUICustomListener getUiCustomListener();
    void saveImage(byte[] data);
    void saveVideo(byte[] data);
}
