/*
 * Supplies a device id and an ssid, either of which may be null.
 */
package applog;

import androidx.annotation.Nullable;

public interface IdProvider {

    @Nullable
    String getDeviceId();

    @Nullable
    String getSsid();
}
