/*
 * Turns two callback-based Camera requests into suspending calls. Each method builds a cancellable
 * continuation on top of the caller's, starts the request with a listener that resumes it, and
 * turns a synchronous exception into a failed resume. It then returns either the result already
 * delivered or the suspension marker. Each continuation may be resumed only once, so the camera
 * must answer each request with a single callback.
 */
package app.camera;

import android.util.ArrayMap;
import android.util.Log;

import com.ixribex.cameraptp.ptp.Camera;
import com.ixribex.cameraptp.ptp.PtpCameraControl;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlinx.coroutines.CancellableContinuationImpl;

@kotlin.jvm.internal.SourceDebugExtension("SMAP\nCameraExtensions.kt\nKotlin\n*S Kotlin\n*F\n+ 1 CameraExtensions.kt\ncom/example/photoapp/channel/camera/CameraExtensionsKt\n+ 2 CancellableContinuation.kt\nkotlinx/coroutines/CancellableContinuationKt\n*L\n1#1,74:1\n351#2,11:75\n351#2,11:86\n*S KotlinDebug\n*F\n+ 1 CameraExtensions.kt\ncom/example/photoapp/channel/camera/CameraExtensionsKt\n*L\n15#1:75,11\n34#1:86,11\n*E\n")
public final class CameraExtensionsKt {

    // Suspends until the camera callback delivers the ratings, or resumes with the thrown exception.
    @Nullable
    public static final Object getAllRatings(@NotNull final Camera camera, int storageIndex, @NotNull PtpCameraControl.CameraImageFormat[] formats, @NotNull Continuation<? super HashMap<Integer, Integer>> continuation) {
        // Resume mode 1 is the cancellable mode, and initCancellability runs before the request
        // starts so that cancelling the caller's job also cancels this wait.
        CancellableContinuationImpl cancellableContinuation = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellableContinuation.initCancellability();

        try {
            camera.getCanonAllRatingInSdcard(storageIndex, formats, new Camera.AllRatingCallback() {
                @Override
                public void onCanonAllRatingReceived(int index, HashMap<Integer, Integer> ratings) {
                    Intrinsics.checkNotNullParameter(ratings, "ratings");
                    Log.i("TAG", "getCanonAllRatings ratings size: " + ratings.size());
                    // The raw map is passed as the success value; a second call of this callback
                    // on the same continuation would be rejected by kotlinx.coroutines as already
                    // resumed.
                    cancellableContinuation.resumeWith(ratings);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by getCanonAllRatingInSdcard are caught; the
            // caller receives the exception when it resumes.
            cancellableContinuation.resumeWith(ResultKt.createFailure(e));
        }

        // If the callback already ran before this point, getResult yields the map at once;
        // otherwise it yields COROUTINE_SUSPENDED and the caller resumes later.
        Object result = cancellableContinuation.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }

        return result;
    }

    // Suspends until the camera callback delivers the image handles, or resumes with the thrown exception.
    @Nullable
    public static final Object getImageHandles(@NotNull final Camera camera, int storageIndex, @NotNull PtpCameraControl.CameraImageFormat[] formats, @NotNull Continuation<? super int[]> continuation) {
        CancellableContinuationImpl cancellableContinuation = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellableContinuation.initCancellability();

        try {
            // Only onImageHandlesReceived resumes; the storage and video callbacks do nothing, so
            // if the camera never sends image handles the caller stays suspended until it is
            // cancelled.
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
                    // The callback's index and storageId are not checked, so the first
                    // image-handle delivery to this listener completes the call.
                    cancellableContinuation.resumeWith(handles);
                }
            }, storageIndex, formats);
        } catch (Exception e) {
            cancellableContinuation.resumeWith(ResultKt.createFailure(e));
        }

        Object result = cancellableContinuation.getResult();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }

        return result;
    }
}
