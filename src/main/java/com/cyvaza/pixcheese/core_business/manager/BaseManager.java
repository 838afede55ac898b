package com.cyvaza.pixcheese.core_business.manager;

import android.content.Context;

/**
 * Base of the app's managers: holds the Context a manager was made with (UsbDeviceManager
 * registers and unregisters its receiver on it).
 */
public class BaseManager {
    private final Context context;

    public BaseManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
