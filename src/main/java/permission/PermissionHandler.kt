package permission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The notification permission (POST_NOTIFICATIONS, a runtime permission from API 33). The caller
 * asks for it under requestCode() and registers; MainActivity forwards the answer to
 * onRequestPermissionsResult, which publishes it to permissionLiveData().
 */
object PermissionHandler {
    private const val REQUEST_CODE = 103

    private var permissionLiveData = MutableLiveData<Boolean>()

    @JvmStatic
    fun getRequestCode(): Int = REQUEST_CODE

    @JvmStatic
    fun requestCode(): Int = REQUEST_CODE

    /**
     * Starts a new request: observers of permissionLiveData() get only its answer, not an earlier
     * one. Below API 33 notifications need no grant, so the answer is true at once.
     */
    @JvmStatic
    fun register(activity: Activity) {
        permissionLiveData = MutableLiveData<Boolean>()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionLiveData.value = true
        }
    }

    @JvmStatic
    fun attach(activity: Activity) = register(activity)

    @JvmStatic
    fun permissionLiveData(): LiveData<Boolean> = permissionLiveData

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // An interrupted request (no results) counts as refused.
        permissionLiveData.value =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
