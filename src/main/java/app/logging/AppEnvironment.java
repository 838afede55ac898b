package app.logging;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import b30.v_2;

import ci.f_2;

import com.cyvaza.pixcheese.CheeseApplication;

import java.io.File;

import l20.n_2;

import mh.h_2;

import n20.l0_2;

import o10.a1_2;
import o10.b1_2;
import o10.h2_2;

import o80.l_2;

import q10.u_2;

public final class AppEnvironment {
    @l_2
    public static final AppEnvironment instance = new AppEnvironment();
    /**
     * 5 days × 86,400,000 ms = 432,000,000 ms. The disk adapter below passes the same literal, not
     * this field, so both must change together.
     */
    public static final long retentionMillis = 432000000L;
    /**
     * Stays true until initLogging compares the process name.
     */
    public static boolean isMainProcess = true;
    @l_2
    public static String mainProcessName = "";

    @n_2
    public static final void debug(@l_2 String msg) {
        l0_2.p(msg, "msg");

        h_2.g(msg);
    }

    @n_2
    public static final void debugWithTag(@l_2 String tag, @l_2 String msg) {
        l0_2.p(tag, "tag");
        l0_2.p(msg, "msg");

        h_2.g(tag + ' ' + msg);
    }

    @n_2
    public static final void error(@l_2 String msg) {
        l0_2.p(msg, "msg");

        h_2.i0(msg);
    }

    @n_2
    public static final void errorWithTag(@l_2 String tag, @l_2 String msg) {
        l0_2.p(tag, "tag");
        l0_2.p(msg, "msg");

        h_2.i0(tag + ' ' + msg);
    }

    @n_2
    public static final void info(@l_2 String msg) {
        l0_2.p(msg, "msg");

        h_2.o(msg);
    }

    @n_2
    public static final void infoWithTag(@l_2 String tag, @l_2 String msg) {
        l0_2.p(tag, "tag");
        l0_2.p(msg, "msg");

        h_2.o(tag + ' ' + msg);
    }

    @n_2
    public static final void warn(@l_2 String msg) {
        l0_2.p(msg, "msg");

        h_2.x(msg);
    }

    @n_2
    public static final void warnWithTag(@l_2 String tag, @l_2 String msg) {
        l0_2.p(tag, "tag");
        l0_2.p(msg, "msg");

        h_2.x(tag + ' ' + msg);
    }

    @n_2
    public static final void initLogging() {

        // initLogging relies on CheeseApplication.instance being set before it runs.
        CheeseApplication application = CheeseApplication.instance;
        AppEnvironment appEnvironment = instance;
        l0_2.m(application);
        String processName = appEnvironment.getProcessName2(application);
        // The main process is judged by comparing the package name with this process name.
        isMainProcess = appEnvironment.checkMainProcess(application, processName);
        // Only a non-main process with a nonempty name updates mainProcessName, derived from its
        // name and the ":" delimiter.
        if (!isMainProcess && processName.length() > 0) {
            mainProcessName = (String) u_2.p3(v_2.V4(processName, new String[]{":"}, false, 0, 6, null));
        }

        File externalFilesDir = CheeseApplication.instance.getExternalFilesDir(null);
        // When no external files directory is available, the concatenation yields the relative
        // path "null/logs/platform/".
        String saveDirectory = (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null) + "/logs/platform/";
        mh.b_2 config = new mh.b_2.a_2()
                .E(4).N(FileLogger.TAG).D(new qh.a_2())
                .Q(new th.a_2()).P(new sh.a_2()).O(new vh.a_2())
                .L(new uh.a_2()).s(new ph.b_2())
                .t();
        ai.a_2 printer = new ai.a_2(true);
        ai.b_2 formatStrategy = new ai.b_2();

        // Log files older than five days are cleaned up
        bi.a_2 diskadapter = new bi.a_2.b_2(saveDirectory)
                .e(new LogFileStrategy())
                .a(new f_2())
                .c(new di.b_2(432000000L))
                .g(new nh.a_2())
                .i(new fi.a_2() {
                    // Runs the base behaviour first, then logs the version lines; any failure is
                    // caught so it does not leave this callback.
                    @Override
                    public void g(File file) {
                        super.g(file);
                        try {
                            a1_2.a_2 result = a1_2.b;
                            debug("VersionName：3.7.7");
                            debug("VersionCode：355\n");
                            a1_2.b(h2_2.a);
                        } catch (Throwable e) {
                            a1_2.a_2 result2 = a1_2.b;
                            a1_2.b(b1_2.a(e));
                        }
                    }
                }).b();

        l0_2.o(diskadapter, "build(...)");

        h_2.H(config, printer, formatStrategy, diskadapter);

    }

    @l_2
    public final String getMainProcessName() {
        // The main process always gets ""; otherwise the stored name, still "" if never derived.
        return isMainProcess ? "" : mainProcessName;
    }

    public final String getProcessName2(Context context) {
        // Application.getProcessName exists from API level 28, so this method needs that level.
        String processName = Application.getProcessName();
        l0_2.o(processName, "getProcessName(...)");
        return processName;
    }

    @android.annotation.SuppressLint({"HardwareIds"})
    public final String getAndroidId() {
        String string = Settings.Secure.getString(CheeseApplication.instance.getContentResolver(), "android_id");
        l0_2.o(string, "getString(...)");
        return string;
    }

    /**
     * Returns true on the first matching build property; later checks run only when earlier ones
     * fail.
     */
    public final boolean isEmulator() {
        String brand = Build.BRAND;
        l0_2.o(brand, "BRAND");
        // Brand and device must both match here; either one alone does not decide the result.
        if (v_2.v2(brand, "generic", false, 2, null)) {
            String device = Build.DEVICE;
            l0_2.o(device, "DEVICE");
            if (v_2.v2(device, "generic", false, 2, null)) {
                return true;
            }
        }
        String fingerprint = Build.FINGERPRINT;
        l0_2.o(fingerprint, "FINGERPRINT");
        if (v_2.v2(fingerprint, "generic", false, 2, null)) {
            return true;
        }
        l0_2.o(fingerprint, "FINGERPRINT");
        if (v_2.v2(fingerprint, "unknown", false, 2, null)) {
            return true;
        }
        String hardware = Build.HARDWARE;
        l0_2.o(hardware, "HARDWARE");
        if (v_2.W2(hardware, "goldfish", false, 2, null)) {
            return true;
        }
        l0_2.o(hardware, "HARDWARE");
        if (v_2.W2(hardware, "ranchu", false, 2, null)) {
            return true;
        }
        String model = Build.MODEL;
        l0_2.o(model, "MODEL");
        if (v_2.W2(model, "google_sdk", false, 2, null)) {
            return true;
        }
        l0_2.o(model, "MODEL");
        if (v_2.W2(model, "Emulator", false, 2, null)) {
            return true;
        }
        l0_2.o(model, "MODEL");
        if (v_2.W2(model, "Android SDK built for x86", false, 2, null)) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER;
        l0_2.o(manufacturer, "MANUFACTURER");
        if (v_2.W2(manufacturer, "Genymotion", false, 2, null)) {
            return true;
        }
        String product = Build.PRODUCT;
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "sdk_google", false, 2, null)) {
            return true;
        }
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "google_sdk", false, 2, null)) {
            return true;
        }
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "sdk", false, 2, null)) {
            return true;
        }
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "sdk_x86", false, 2, null)) {
            return true;
        }
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "vbox86p", false, 2, null)) {
            return true;
        }
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "emulator", false, 2, null)) {
            return true;
        }
        l0_2.o(product, "PRODUCT");
        if (v_2.W2(product, "simulator", false, 2, null)) {
            return true;
        }
        return false;
    }

    public final boolean checkMainProcess(Context context, String str) {
        return l0_2.g(context.getPackageName(), str);
    }

    public final void setMainProcessName(@l_2 String mainProcessName) {
        l0_2.p(mainProcessName, "<set-?>");
        AppEnvironment.mainProcessName = mainProcessName;
    }
}
