/*
 * Receives either a recognized OCR result or an error, with server errors kept apart from other
 * errors.
 */
package app.face;

import com.alipay.face.network.model.OCRInfo;

public interface OcrCallback {
    void onOcrResult(OCRInfo ocrInfo);
    void onError(String errorCode, String errorMsg);
    void onServerError(String errorCode, String errorMsg);
}
