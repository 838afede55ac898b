/*
 * Sets up logging for the app, forwards level-tagged messages to XLog, and reports facts about the
 * process and device. initLogging reads the application singleton and records in static fields
 * whether this is the main process and, if not, the text after the last colon of the process name.
 * It then builds an XLog configuration with logcat, console and file printers and passes it to
 * XLog.init. The eight logging helpers all call XLog and so depend on that setup. The remaining
 * methods report the Android ID and give a string-matching guess at whether the device is an
 * emulator.
 */
package app.logging;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyvaza.pixcheese.CheeseApplication;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.formatter.border.DefaultBorderFormatter;
import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.formatter.message.xml.DefaultXmlFormatter;
import com.elvishew.xlog.formatter.stacktrace.DefaultStackTraceFormatter;
import com.elvishew.xlog.formatter.thread.DefaultThreadFormatter;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.ConsolePrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.writer.SimpleWriter;

import java.io.File;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class AppEnvironment {
    @NotNull
    public static final AppEnvironment instance = new AppEnvironment();
    /**
     * 432000000 equals 5 × 24 × 60 × 60 × 1000, the same retention that initLogging passes
     * literally to the file clean strategy.
     */
    public static final long retentionMillis = 432000000L;
    /**
     * Stays true until initLogging compares the process name with the package name.
     */
    public static boolean isMainProcess = true;
    @NotNull
    public static String mainProcessName = "";

    @JvmStatic
    public static final void debug(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.d(msg);
    }

    /**
     * The tagged variants join tag and message with one space, so tag "Net" and message "ok" log
     * "Net ok".
     */
    @JvmStatic
    public static final void debugWithTag(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.d(tag + ' ' + msg);
    }

    @JvmStatic
    public static final void error(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.e(msg);
    }

    @JvmStatic
    public static final void errorWithTag(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.e(tag + ' ' + msg);
    }

    @JvmStatic
    public static final void info(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.i(msg);
    }

    @JvmStatic
    public static final void infoWithTag(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.i(tag + ' ' + msg);
    }

    @JvmStatic
    public static final void warn(@NotNull String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.w(msg);
    }

    @JvmStatic
    public static final void warnWithTag(@NotNull String tag, @NotNull String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");

        XLog.w(tag + ' ' + msg);
    }

    @JvmStatic
    public static final void initLogging() {

        // The application singleton must already be set, because checkNotNull throws
        // NullPointerException when it is null.
        CheeseApplication application = CheeseApplication.instance;
        AppEnvironment appEnvironment = instance;
        Intrinsics.checkNotNull(application);
        String processName = appEnvironment.getProcessName(application);
        isMainProcess = appEnvironment.checkMainProcess(application, processName);
        // The length test avoids splitting an empty name. A name without a colon splits into one
        // piece, so the whole name is stored.
        if (!isMainProcess && processName.length() > 0) {
            mainProcessName = CollectionsKt.last(StringsKt.split(processName, new String[]{":"}, false, 0));
        }

        File externalFilesDir = CheeseApplication.instance.getExternalFilesDir(null);
        // When no external files directory is available, the internal files directory is used
        // instead.
        String saveDirectory = (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : application.getFilesDir().getAbsolutePath()) + "/logs/platform/";
        // XLog numbers its levels on android.util.Log's scale, so level 4 is INFO. debug and
        // debugWithTag messages fall below it and are dropped.
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(4).tag(FileLogger.TAG).jsonFormatter(new DefaultJsonFormatter())
                .xmlFormatter(new DefaultXmlFormatter()).throwableFormatter(new DefaultThrowableFormatter()).threadFormatter(new DefaultThreadFormatter())
                .stackTraceFormatter(new DefaultStackTraceFormatter()).borderFormatter(new DefaultBorderFormatter())
                .build();
        AndroidPrinter printer = new AndroidPrinter(true);
        // ConsolePrinter writes each entry to standard output, in addition to the logcat printer
        // above.
        ConsolePrinter formatStrategy = new ConsolePrinter();

        // Log files older than five days are cleaned up
        FilePrinter diskadapter = new FilePrinter.Builder(saveDirectory)
                .fileNameGenerator(new LogFileStrategy())
                .backupStrategy(new NeverBackupStrategy())
                .cleanStrategy(new FileLastModifiedCleanStrategy(432000000L))
                .flattener(new ClassicFlattener())
                .writer(new SimpleWriter() {
                    // Each new log file starts with two version lines. They are logged through
                    // info and so go through the same printers, and any throwable is swallowed so
                    // that creating the file is not interrupted.
                    @Override
                    public void onNewFileCreated(File file) {
                        super.onNewFileCreated(file);
                        try {
                            info("VersionName：3.7.7");
                            info("VersionCode：355\n");
                        } catch (Throwable e) {
                        }
                    }
                }).build();

        Intrinsics.checkNotNullExpressionValue(diskadapter, "build(...)");

        // Every accepted message is sent to all three printers: logcat, console and the rolling
        // files under saveDirectory.
        XLog.init(config, printer, formatStrategy, diskadapter);

    }

    @NotNull
    public final String getMainProcessName() {
        // Returns an empty string in the main process, whatever mainProcessName holds.
        return isMainProcess ? "" : mainProcessName;
    }

    public final String getProcessName(Context context) {
        // Application.getProcessName is a static call that exists from API level 28. The null
        // check throws if it returns null.
        String processName = Application.getProcessName();
        Intrinsics.checkNotNullExpressionValue(processName, "getProcessName(...)");
        return processName;
    }

    @android.annotation.SuppressLint({"HardwareIds"})
    public final String getAndroidId() {
        // The Secure setting name "android_id" is read through the application's content resolver.
        // A null result makes the following check throw.
        String string = Settings.Secure.getString(CheeseApplication.instance.getContentResolver(), "android_id");
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    /**
     * Returns true on the first match and false only if no check matches. Brand and device must
     * both start with "generic" to count together, while each later check counts on its own. All
     * matching is case-sensitive, because ignoreCase is false.
     */
    public final boolean isEmulator() {
        String brand = Build.BRAND;
        Intrinsics.checkNotNullExpressionValue(brand, "BRAND");
        if (StringsKt.startsWith(brand, "generic", false)) {
            String device = Build.DEVICE;
            Intrinsics.checkNotNullExpressionValue(device, "DEVICE");
            if (StringsKt.startsWith(device, "generic", false)) {
                return true;
            }
        }
        String fingerprint = Build.FINGERPRINT;
        Intrinsics.checkNotNullExpressionValue(fingerprint, "FINGERPRINT");
        if (StringsKt.startsWith(fingerprint, "generic", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(fingerprint, "FINGERPRINT");
        if (StringsKt.startsWith(fingerprint, "unknown", false)) {
            return true;
        }
        String hardware = Build.HARDWARE;
        Intrinsics.checkNotNullExpressionValue(hardware, "HARDWARE");
        if (StringsKt.contains(hardware, "goldfish", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(hardware, "HARDWARE");
        if (StringsKt.contains(hardware, "ranchu", false)) {
            return true;
        }
        String model = Build.MODEL;
        Intrinsics.checkNotNullExpressionValue(model, "MODEL");
        if (StringsKt.contains(model, "google_sdk", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(model, "MODEL");
        if (StringsKt.contains(model, "Emulator", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(model, "MODEL");
        if (StringsKt.contains(model, "Android SDK built for x86", false)) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER;
        Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
        if (StringsKt.contains(manufacturer, "Genymotion", false)) {
            return true;
        }
        String product = Build.PRODUCT;
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        if (StringsKt.contains(product, "sdk_google", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        if (StringsKt.contains(product, "google_sdk", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        // Any product containing "sdk" matches here, for example "sdk_gphone_x86", so this test
        // also covers the "sdk_x86" check below it.
        if (StringsKt.contains(product, "sdk", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        if (StringsKt.contains(product, "sdk_x86", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        if (StringsKt.contains(product, "vbox86p", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        if (StringsKt.contains(product, "emulator", false)) {
            return true;
        }
        Intrinsics.checkNotNullExpressionValue(product, "PRODUCT");
        if (StringsKt.contains(product, "simulator", false)) {
            return true;
        }
        return false;
    }

    public final boolean checkMainProcess(Context context, String processName) {
        // An app's default process is named after its package. So package "com.example" matches
        // process "com.example" but not "com.example:push".
        return Intrinsics.areEqual(context.getPackageName(), processName);
    }

    public final void setMainProcessName(@NotNull String mainProcessName) {
        // This writes the shared static field, the same one initLogging fills, so the new value is
        // visible to every caller.
        Intrinsics.checkNotNullParameter(mainProcessName, "<set-?>");
        AppEnvironment.mainProcessName = mainProcessName;
    }
}
