/*
 * Resolves asset URI strings to AssetFileDescriptors for a bridge handler. The assetLoader
 * function parses the string, maps its path and any package query parameter through flutterAssets
 * to an asset path, and opens that path with the context's AssetManager. Dispatching, method-call
 * handling and teardown are delegated to BridgeHandler.DefaultImpls. getScope returns the job
 * created when the instance is built.
 */
package app.bridge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import b30.v_2;

import i30.j2_2;
import i30.l2_2;

import kotlin.jvm.functions.Function1;

import n20.l0_2;

import o80.l_2;

import q00.k_2;

public final class FlutterAssetHandler implements BridgeHandler {
    @l_2
    public final Context context;

    @l_2
    public final g00.a_2.a_3 flutterAssets;
    @l_2
    public final Function1<String, AssetFileDescriptor> assetLoader;
    @l_2
    public final j2_2 job = l2_2.c(null, 1, null);

    public FlutterAssetHandler(@l_2 g00.a_2.a_3 flutterAssets, @l_2 Context context) {
        this.flutterAssets = flutterAssets;
        this.context = context;
        // The lambda captures this instance, so every call of assetLoader resolves against this
        // handler's flutterAssets and context.
        this.assetLoader = s -> resolveAsset(this, s);
    }

    /**
     * Opens the asset named by the URI's path, looked up in the package given by its
     * "package" query parameter when one is present.
     */
    public static final AssetFileDescriptor resolveAsset(FlutterAssetHandler handler, String it) {
        try {
            l0_2.p(it, "it");
            Uri assetUri = Uri.parse(it);
            String packageName = assetUri.getQueryParameter("package");
            String assetPath;
            if (packageName == null || v_2.x3(packageName)) {
                g00.a_2.a_3 assets = handler.flutterAssets;
                String path = assetUri.getPath();
                // A URI with no path passes an empty string to the lookup instead of null; the
                // package branch below does the same.
                assetPath = assets.a(path != null ? path : "");
            } else {
                g00.a_2.a_3 assets = handler.flutterAssets;
                String path = assetUri.getPath();
                assetPath = assets.b(path != null ? path : "", packageName);
            }
            // openFd throws IOException when the asset cannot be opened, and the catch rethrows it
            // unchanged, because a Function1 lambda cannot declare checked exceptions.
            return handler.getContext().getAssets().openFd(assetPath);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @l_2
    public Context getContext() {
        return this.context;
    }


    @Override
    @l_2
    public x10.g_2 getDispatcher() {
        return BridgeHandler.DefaultImpls.getDispatcher(this);
    }

    @Override
    @l_2
    public Function1<String, AssetFileDescriptor> getAssetLoader() {
        return this.assetLoader;
    }

    @Override
    @l_2
    public j2_2 getScope() {
        return this.job;
    }

    @Override
    public void handleMethodCall(@l_2 k_2 methodCall, @l_2 q00.l_2.d_2 result) {
        BridgeHandler.DefaultImpls.handleMethodCall(this, methodCall, result);
    }

    @Override
    public void onDestroy() {
        BridgeHandler.DefaultImpls.onDestroy(this);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
