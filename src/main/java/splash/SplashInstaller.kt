package splash

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * Installs the system splash screen on an Activity; called before its super.onCreate.
 */
object SplashInstaller {
    @JvmStatic
    fun install(activity: AppCompatActivity): SplashScreen = activity.installSplashScreen()
}
