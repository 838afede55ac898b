/*
 * Requests the write-external-storage permission through a framework Fragment that has no view and
 * is attached to the given Activity under a fixed tag. If a fragment with that tag is already
 * attached, the request goes through it. Otherwise this instance's own fragment is added first and
 * then used. A null activity makes both the lookup and the request do nothing.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PermissionRequester {
    @Nullable
    public final Activity activity;
    @NotNull
    public final Fragment fragment = new Fragment();
    @NotNull
    public final String fragmentTag = "Fragment_TAG";

    public PermissionRequester(@Nullable Activity activity) {
        this.activity = activity;
    }

    public final Fragment findFragment() {
        Activity activity = this.activity;
        if (activity == null) return null;
        FragmentManager fragmentManager = activity.getFragmentManager();
        // A null manager is treated the same as a fragment that was never added.
        if (fragmentManager == null) return null;
        return fragmentManager.findFragmentByTag(this.fragmentTag);
    }

    public final void requestStoragePermission() {
        if (this.findFragment() != null) {

            Fragment fragment = this.findFragment();
            if (fragment != null)
                fragment.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        12121
                );
        }else{
            Activity activity = this.activity;
            if (activity == null) return;
            // Because the fragment is added only when the tag lookup finds nothing, repeated calls
            // reuse the attached fragment instead of stacking duplicates.
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(this.fragment, this.fragmentTag);
            // commitNow attaches the fragment synchronously, which requestPermissions needs, since
            // an unattached framework Fragment throws IllegalStateException. The result arrives in
            // that fragment's onRequestPermissionsResult with request code 12121.
            transaction.commitNow();
            this.fragment.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12121
            );
        }
    }
}
