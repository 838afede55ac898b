/*
 * Sends module install calls over a binder. Each method gets a parcel from e() and writes its
 * arguments in parameter order: callbacks and listeners through lp.b_2.d, the request through
 * lp.b_2.c. It then passes a transaction code and the parcel to Z1. Each executor in this package
 * calls one of these methods.
 */
package app.moduleinstall;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;

public final class ModuleInstallServiceProxy extends lp.a_2 implements IInterface {
    public ModuleInstallServiceProxy(IBinder iBinder) {
        // The descriptor string names the remote interface and must match the service side.
        super(iBinder, "com.google.android.gms.common.moduleinstall.internal.IModuleInstallService");
    }

    public final void installModules(ModuleInstallCallbacks moduleInstallCallbacks, ApiFeatureRequest apiFeatureRequest) throws RemoteException {
        Parcel parcel = e();
        lp.b_2.d(parcel, moduleInstallCallbacks);
        lp.b_2.c(parcel, apiFeatureRequest);
        // Codes in use: 1 here, 2 for deferInstall, 3 for checkAvailability, 4 for
        // requestInstallStatus and 6 for registerStatusListener; write order and code together fix
        // the wire layout.
        Z1(1, parcel);
    }

    public final void checkAvailability(ModuleInstallCallbacks moduleInstallCallbacks, ApiFeatureRequest apiFeatureRequest) throws RemoteException {
        Parcel parcel = e();
        lp.b_2.d(parcel, moduleInstallCallbacks);
        lp.b_2.c(parcel, apiFeatureRequest);
        Z1(3, parcel);
    }

    public final void deferInstall(ModuleInstallCallbacks moduleInstallCallbacks, ApiFeatureRequest apiFeatureRequest, StatusUpdateListener statusUpdateListener) throws RemoteException {
        Parcel parcel = e();
        lp.b_2.d(parcel, moduleInstallCallbacks);
        lp.b_2.c(parcel, apiFeatureRequest);
        // May be null; DeferInstallExecutor and DeferInstallStatusExecutor pass null here.
        lp.b_2.d(parcel, statusUpdateListener);
        Z1(2, parcel);
    }

    public final void requestInstallStatus(IStatusCallback iStatusCallback, ApiFeatureRequest apiFeatureRequest) throws RemoteException {
        Parcel parcel = e();
        lp.b_2.d(parcel, iStatusCallback);
        lp.b_2.c(parcel, apiFeatureRequest);
        Z1(4, parcel);
    }

    public final void registerStatusListener(IStatusCallback iStatusCallback, StatusUpdateListener statusUpdateListener) throws RemoteException {
        Parcel parcel = e();
        lp.b_2.d(parcel, iStatusCallback);
        lp.b_2.d(parcel, statusUpdateListener);
        Z1(6, parcel);
    }
}
