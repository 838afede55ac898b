/*
 * Keeps three SDK configuration objects as Java-serialized files in the app's files directory and
 * checks whether the current process is the app's main one. Each save method writes to the same
 * file name that its matching get method reads, so the two must stay in step. Reads give null when
 * a file is missing or unreadable, and write failures are dropped silently. getStatusBarConfig
 * also checks that the stored small-icon resource still loads.
 */
package app.chat;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.UICustomization;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class Utils {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        /**
         * Returns null when the file is absent, cannot be read, or names a class that is not on
         * the classpath; try-with-resources closes both streams on every path. Callers cast the
         * result, so a file holding some other type fails at their cast.
         */
        public final Object readSerialized(String path) {
            Object result = null;
            try (FileInputStream fileInputStream = new FileInputStream(path);
                 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                result = objectInputStream.readObject();
            } catch (IOException ignored) {
            } catch (ClassNotFoundException ignored) {
            }
            return result;
        }

        /**
         * Replaces any existing file at the path; every IOException is ignored, including
         * NotSerializableException for a value that cannot be serialized.
         */
        public final void writeSerialized(Object value, String path) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(path);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
                objectOutputStream.writeObject(value);
            } catch (IOException ignored) {
            }
        }

        /**
         * Reads the kernel's command line for this pid, whose first line is the process name
         * followed by NUL bytes; returns null on any IOException.
         */
        public final String readProcessName() {
            BufferedReader bufferedReader = null;
            try {
                File file = new File("/proc/" + Process.myPid() + "/cmdline");
                bufferedReader = new BufferedReader(new FileReader(file));
                String readLine = bufferedReader.readLine();
                // Trim leading and trailing whitespace and NUL characters
                int end = readLine.length() - 1;
                boolean startFound = false;
                int start = 0;
                while (start <= end) {
                    // Before the first non-blank char is found, the loop tests the start index and
                    // moves it forward; after that it tests the end index and moves it back.
                    boolean isBlank = readLine.charAt(!startFound ? start : end) <= ' ';
                    if (!startFound) {
                        if (!isBlank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                    } else if (!isBlank) {
                        break;
                    } else {
                        end--;
                    }
                }
                return readLine.subSequence(start, end + 1).toString();
            } catch (IOException e) {
                return null;
            } finally {
                // Closing in finally releases the reader both after the normal return and after
                // the null return.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public final boolean isMainProcess(Context context) {
            // Compares against the process name declared in the manifest; TextUtils.equals treats
            // two nulls as equal, and a null name from readProcessName against a non-null declared
            // name gives false.
            return TextUtils.equals(context.getApplicationInfo().processName, readProcessName());
        }

        public final ProductDetail getProductDetail(Context context) {
            // Null until saveProductDetail has written the file.
            return (ProductDetail) readSerialized(context.getFilesDir() + "/ProductDetail");
        }

        public final StatusBarNotificationConfig getStatusBarConfig(Context context) {
            StatusBarNotificationConfig statusBarNotificationConfig =
                    (StatusBarNotificationConfig) readSerialized(context.getFilesDir() + "/StatusBarNotificationConfig");
            if (statusBarNotificationConfig != null) {
                int iconId = statusBarNotificationConfig.notificationSmallIconId;
                // An id of 0 means no icon is set, so the check is skipped.
                if (iconId != 0) {
                    // Drop the small icon if its resource can no longer be loaded
                    try {
                        // getDrawable throws when the id no longer resolves to a drawable; only
                        // the returned object is reset to 0, and the file keeps the old id, so the
                        // same check runs on every read.
                        ContextCompat.getDrawable(context, iconId);
                    } catch (Exception ignored) {
                        statusBarNotificationConfig.notificationSmallIconId = 0;
                    }
                }
            }
            return statusBarNotificationConfig;
        }

        public final UICustomization getUICustomization(Context context) {
            return (UICustomization) readSerialized(context.getFilesDir() + "/UICustomization");
        }

        public final void saveProductDetail(Context context, ProductDetail productDetail) {
            // Uses the same path as getProductDetail, overwriting the previous copy.
            writeSerialized(productDetail, context.getFilesDir() + "/ProductDetail");
        }

        public final void saveStatusBarConfig(Context context, StatusBarNotificationConfig statusBarNotificationConfig) {
            writeSerialized(statusBarNotificationConfig, context.getFilesDir() + "/StatusBarNotificationConfig");
        }

        public final void saveUICustomization(Context context, UICustomization uICustomization) {
            writeSerialized(uICustomization, context.getFilesDir() + "/UICustomization");
        }
    }
}
