/*
 * Casts an untyped object to StorageVolumeCallback; null passes through as null, while any other
 * non-callback type throws ClassCastException.
 */
package fileops;

import android.os.storage.StorageManager;

/** Casts the callback Object to StorageVolumeCallback. */
public final class StorageVolumeCallbackCaster {

    public static StorageManager.StorageVolumeCallback toStorageVolumeCallback(Object callback) {
        return (StorageManager.StorageVolumeCallback) callback;
    }
}
