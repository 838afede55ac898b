/*
 * Bridges an embedded FTP server that receives camera uploads to a Flutter method channel. Dart
 * starts and stops the server and asks whether its IP must change through onMethodCall. The
 * server's connect, disconnect, upload-finished and delete callbacks are moved onto the UI thread
 * and sent back to Dart on the same channel. rootDir is set by the start call and later joined
 * with the paths the server reports, so full image paths are only produced after a start. Login
 * callbacks are only printed.
 */
package app.camera.ftp

import io.flutter.embedding.android.FlutterActivity
import com.ixribex.cameraftpserver.TsCameraFtpServer
import com.ixribex.cameraftpserver.TsFtp
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Paths

class CameraFtpBridge(
    var activity: FlutterActivity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, TsFtp.TsFtpListener {

    private var channel: MethodChannel? = null
    private var server: TsCameraFtpServer? = null
    /**
     * Save directory from the last start call. It is null until then and is the base for every
     * path sent to Dart.
     */
    private var rootDir: String? = null

    init {
        channel = MethodChannel(messenger, "com.cyvaza.cheese.camera.ftp")
        channel?.setMethodCallHandler(this)

        // Registers this bridge as the server's listener and sets log level 1 with no log path
        // until a start call supplies one.
        server = TsCameraFtpServer.getInstance()?.apply {
            setListener(this@CameraFtpBridge)
            setContext(activity.context)
            setLogInfo(1, null)
        }
    }

    override fun onLoginFailed(userName: String?, errorCode: Int) {
        // Error code 0 is reported as a bad user name. Every other code is treated as a wrong
        // password.
        val reason = if(errorCode ==0) "username invalid" else "passwd error"
        print("Login failed for user: $userName, errorCode: $errorCode, reason: $reason")
    }

    override fun onLogin(userName: String?) {
        print("onLogin : $userName\n")
    }

    override fun onUploadStart(userName: String?, filePath: String?) {
        print("onUploadStart $userName, $filePath\n")
    }

    override fun onUploadEnd(userName: String?, filePath: String?) {
        print("onUploadEnd $userName, $filePath. \n")
        // Only files handled by the camera's FTP user are reported to Flutter
        if (userName.equals(PixConstants.FTP_USER_NAME) && filePath != null) {
            // runOnUiThread keeps the channel call on the UI thread, where Flutter platform
            // channels expect to be invoked.
            activity.runOnUiThread(Runnable { sendGetImage(this, filePath) })
        }
    }

    override fun onDeleteFile(userName: String?, filePath: String?) {
        print("onDeleteFile $userName, $filePath. \n")
        if (userName.equals(PixConstants.FTP_USER_NAME) && filePath != null) {
            activity.runOnUiThread(Runnable { sendDeleteImage(this, filePath) })
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method == "CAMERA_OPT_FTP_START_SERVER") {
            // Expects a map with a required saveDirPath string and an optional logDir string.
            val args = call.arguments as Map<*, *>
            val filePath = args["saveDirPath"] as String
            val logDir = args["logDir"] as? String
            rootDir = filePath
            // Without logDir, logs go to a "log" subdirectory of the save directory, e.g.
            // /sdcard/ftp gives /sdcard/ftp/log.
            val logFile = logDir?.let { File(it) } ?: File(filePath, "log")
            if (!logFile.exists()) {
                try {
                    logFile.mkdirs()
                } catch (e: Exception) {
                    print("Error creating directory: ${e.message}")
                }
            }
            // Configures in sequence: log path, port, one login account whose home is the save
            // directory, then start.
            server?.setLogInfo(1, logFile.path)
            server?.initializeServer(PixConstants.FTP_PORT)
            server?.addUser(PixConstants.FTP_USER_NAME, PixConstants.FTP_PASSWORD, filePath)
            val isOK = server?.start(3)
            val resultMap: MutableMap<String, Any?> = mutableMapOf()
            // Both branches return the same keys so Dart reads a fixed shape. On failure ipAddress
            // is empty but the port is still reported.
            if(isOK!!){
                resultMap["isSuccess"] = true
                resultMap["ipAddress"] = server!!.getFtpServer()
                resultMap["port"] = server!!.getFtpPort()
                resultMap["userName"] = PixConstants.FTP_USER_NAME
                resultMap["password"] = PixConstants.FTP_PASSWORD
            }else{
                resultMap["isSuccess"] = false
                resultMap["ipAddress"] = ""
                resultMap["port"] = server!!.getFtpPort()
                resultMap["userName"] = PixConstants.FTP_USER_NAME
                resultMap["password"] = PixConstants.FTP_PASSWORD
            }
            result.success(resultMap)
        } else if (method == "CAMERA_OPT_FTP_STOP_SERVER") {
            server?.stop()
            result.success(mutableMapOf<String, Any?>("isSuccess" to true))
        } else if (method == "CAMERA_OPT_FTP_IS_NEED_CHANGE_SERVER_IP") {
            val isNeedChange = server!!.isNeedChangeServerIp
            val resultMap: MutableMap<String, Any?> = mutableMapOf()
            resultMap["isSuccess"] = true
            resultMap["isNeedChange"] = isNeedChange
            result.success(resultMap)
        } else {
            result.notImplemented()
        }
    }

    override fun onConnect(address: InetSocketAddress?) {
        val linkAddress = address?.address.toString()
        val port = address?.port as Int
        activity.runOnUiThread(Runnable { sendConnect(linkAddress, port, this) })
    }

    override fun onDisconnect(address: InetSocketAddress?) {
        val linkAddress = address?.address.toString()
        val port = address?.port as Int
        activity.runOnUiThread(Runnable { sendDisconnect(linkAddress, port, this) })
    }


    /**
     * These helpers take the bridge explicitly because they live in the companion object. Each one
     * sends a single named event with a map payload.
     */
    companion object {
        private fun sendConnect(
            linkAddress: String,
            port: Int,
            ftp: CameraFtpBridge
        ) {
            val map = mapOf("linkAddress" to linkAddress, "port" to port)
            ftp.channel?.invokeMethod("CAMERA_FTP_ON_CONNECT", map)
        }

        private fun sendDisconnect(
            linkAddress: String,
            port: Int,
            ftp: CameraFtpBridge
        ) {
            val map = mapOf("linkAddress" to linkAddress, "port" to port)
            ftp.channel?.invokeMethod("CAMERA_FTP_ON_DISCONNECT", map)
        }

        private fun sendGetImage(ftp: CameraFtpBridge, filePath: String) {
            // Joins the saved root with the reported path, e.g. /sdcard/ftp and IMG_1.jpg give
            // /sdcard/ftp/IMG_1.jpg.
            val map = mapOf("filePath" to Paths.get(ftp.rootDir, filePath).toString())
            ftp.channel?.invokeMethod("CAMERA_FTP_ON_GET_IMAGE", map)
        }

        private fun sendDeleteImage(ftp: CameraFtpBridge, filePath: String) {
            val map = mapOf("filePath" to Paths.get(ftp.rootDir, filePath).toString())
            ftp.channel?.invokeMethod("CAMERA_FTP_ON_DELETE_IMAGE", map)
        }
    }
}
