package app.logging;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * This class provides functionality to check whether a service is currently running.
 */
public class ServiceChecker {

    /**
     * Checks if a service is running.
     *
     * @param context   The application context.
     * @param className The class name of the service to check.
     * @return True if the service is running, false otherwise.
     */
    public static boolean isServiceRunning(Context context, String className) {
        if (context == null || className == null) {
            throw new IllegalArgumentException("Context and className cannot be null");
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        // Integer.MAX_VALUE asks for every running service with no cap on the list size.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices.isEmpty()) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            // Matches on the class name alone; the package of the service is not compared.
            if (className.equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
