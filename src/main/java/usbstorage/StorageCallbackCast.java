/*
 * Casts an object to StorageVolumeCallback, throwing ClassCastException for other types.
 */
package usbstorage;

import android.os.storage.StorageManager;

public final class StorageCallbackCast {
    public static StorageManager.StorageVolumeCallback cast(Object value) {
        return (StorageManager.StorageVolumeCallback) value;
    }
}
