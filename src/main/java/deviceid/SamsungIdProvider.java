/*
 * Describes Samsung's device id service for the generic id-service provider: the package name
 * passed to the superclass, an explicit intent naming the service component, and a converter that
 * wraps the bound IBinder and then queries it for the id string.
 */
package deviceid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.bytedance.dr.aidl.b_2;

import binding.ServiceBinding;

/**
 * Reads the device id from Samsung's device id service.
 */
public final class SamsungIdProvider extends IdServiceProvider<b_2> {
    public SamsungIdProvider() {
        super("com.samsung.android.deviceidservice");
    }

    @Override
    public Intent createServiceIntent(Context context) {
        Intent intent = new Intent();
        // Naming both package and class makes the intent explicit, so only that one component is
        // targeted.
        intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
        return intent;
    }

    @Override
    public ServiceBinding.BinderConverter<b_2, String> createBinderConverter() {
        return new ServiceBinding.BinderConverter<b_2, String>() {

            @Override
            public b_2 fromBinder(IBinder service) {
                return b_2.a_2.a(service);
            }

            @Override
            public String query(b_2 binder) throws RemoteException {
                // Expects the object made by fromBinder, which it casts to the nested type; the
                // remote call may throw RemoteException.
                return ((b_2.a_2.a_3) binder).a();
            }
        };
    }

    @Override
    public String getName() {
        return "Samsung";
    }

}
