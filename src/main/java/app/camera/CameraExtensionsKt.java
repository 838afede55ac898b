package app.camera;

import a20.h_2;

import android.util.ArrayMap;
import android.util.Log;

import com.ixribex.cameraptp.ptp.Camera;
import com.ixribex.cameraptp.ptp.PtpCameraControl;

import i30.p_2;

import java.util.HashMap;

import n20.l0_2;

import o10.a1_2;
import o10.b1_2;

import o80.l_2;
import o80.m_2;

import x10.d_2;

import z10.b_2;

@n20.r1_2("SMAP\nCameraExtensions.kt\nKotlin\n*S Kotlin\n*F\n+ 1 CameraExtensions.kt\ncom/example/photoapp/channel/camera/CameraExtensionsKt\n+ 2 CancellableContinuation.kt\nkotlinx/coroutines/CancellableContinuationKt\n*L\n1#1,74:1\n351#2,11:75\n351#2,11:86\n*S KotlinDebug\n*F\n+ 1 CameraExtensions.kt\ncom/example/photoapp/channel/camera/CameraExtensionsKt\n*L\n15#1:75,11\n34#1:86,11\n*E\n")
public final class CameraExtensionsKt {

    // Suspends until the camera callback delivers the ratings, or resumes with the thrown exception.
    @m_2
    public static final Object getAllRatings(@l_2 final Camera camera, int storageIndex, @l_2 PtpCameraControl.CameraImageFormat[] formats, @l_2 d_2<? super HashMap<Integer, Integer>> continuation) {
        p_2 cancellableContinuation = new p_2(b_2.e(continuation), 1);
        cancellableContinuation.R();

        try {
            // Nothing here bounds the wait. If the callback never fires and the call does not
            // throw, this method stays suspended.
            camera.getCanonAllRatingInSdcard(storageIndex, formats, new Camera.AllRatingCallback() {
                @Override
                public void onCanonAllRatingReceived(int index, HashMap<Integer, Integer> ratings) {
                    l0_2.p(ratings, "ratings");
                    Log.i("TAG", "getCanonAllRatings ratings size: " + ratings.size());
                    // The index argument is ignored, and the map reaches the caller as received.
                    cancellableContinuation.resumeWith(a1_2.b(ratings));
                }
            });
        } catch (Exception e) {
            cancellableContinuation.resumeWith(a1_2.b(b1_2.a(e)));
        }

        Object result = cancellableContinuation.B();
        if (result == b_2.l()) {
            h_2.c(continuation);
        }

        return result;
    }

    // Suspends until the camera callback delivers the image handles, or resumes with the thrown exception.
    @m_2
    public static final Object getImageHandles(@l_2 final Camera camera, int storageIndex, @l_2 PtpCameraControl.CameraImageFormat[] formats, @l_2 d_2<? super int[]> continuation) {
        p_2 cancellableContinuation = new p_2(b_2.e(continuation), 1);
        cancellableContinuation.R();

        try {
            // Of the four listener methods only onImageHandlesReceived resumes. Video handles and
            // storage events are dropped and never complete this call.
            camera.getImageHandles(new Camera.StorageInfoListener() {
                @Override
                public void onVideoHandlesReceived(int index, int[] handles, String storageId) {
                }

                @Override
                public void onStorageFoundDone(ArrayMap<Integer, String> storagePaths, String cameraId) {
                }

                @Override
                public void onStorageFound(int index, String storageId, String cameraId) {
                }

                @Override
                public void onImageHandlesReceived(int index, int[] handles, String storageId) {
                    // index and storageId are ignored, so the caller cannot tell from the result
                    // which storage the handles came from.
                    cancellableContinuation.resumeWith(a1_2.b(handles));
                }
            }, storageIndex, formats);
        } catch (Exception e) {
            cancellableContinuation.resumeWith(a1_2.b(b1_2.a(e)));
        }

        Object result = cancellableContinuation.B();
        if (result == b_2.l()) {
            h_2.c(continuation);
        }

        return result;
    }
}
