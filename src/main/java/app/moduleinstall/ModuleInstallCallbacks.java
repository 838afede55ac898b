/*
 * Declares the binder callback interface for service replies: four methods, each taking a Status
 * and three also taking a response object. ModuleInstallServiceProxy writes an instance as the
 * first argument of installModules, checkAvailability and deferInstall.
 */
package app.moduleinstall;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import t.q0_2;

public interface ModuleInstallCallbacks extends IInterface {
    void onAvailabilityResponse(Status status, @q0_2 ModuleAvailabilityResponse moduleAvailabilityResponse) throws RemoteException;

    void onComplete(Status status) throws RemoteException;

    void onInstallResponse(Status status, @q0_2 ModuleInstallResponse moduleInstallResponse) throws RemoteException;

    void onIntentResponse(Status status, @q0_2 ModuleInstallIntentResponse moduleInstallIntentResponse) throws RemoteException;
}
