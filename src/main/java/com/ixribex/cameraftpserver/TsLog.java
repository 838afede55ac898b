/*
 * Static logging facade that filters by level and sends each message either to Android logcat or
 * to an appended line in a per-init file under a chosen directory. The static methods d, i, w and
 * e go through the singleton to private level methods, which read static state set by init. Before
 * init runs, logLevel is 0 and no file is set, so every level passes and output goes to logcat.
 */
package com.ixribex.cameraftpserver;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TsLog {
    /**
     * Higher values are more severe; a message is kept when its level is at or above logLevel.
     */
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;

    /**
     * Zero until init runs, which lets every level through; after init(3, path), for example,
     * warnings and errors are kept while info and debug are dropped.
     */
    private static int logLevel;
    private static String logFilePath;
    private static String logFileName;
    private static boolean shouldLogToFile;

    public static void d(String tag, String msg) {
        TsLog.getInstance().debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        TsLog.getInstance().error(tag, msg);
    }

    /**
     * The name has minute resolution, so two init calls within the same minute pick the same file
     * and the second appends to it.
     */
    private static String generateFileName() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm"); 
        return "TsAFtpLog-" + formatter.format(currentTime) + ".txt"; 
    } 

    /**
     * The holder class creates the instance the first time it is used.
     */
    public static synchronized TsLog getInstance() {
        return SingletonHolder.instance;
    }

    public static void i(String tag, String msg) {
        TsLog.getInstance().info(tag, msg);
    }

    /**
     * A null or empty path sends output to logcat. Otherwise the directory is created if absent
     * and a new file name is chosen. If the directory cannot be created, every later write fails
     * with an IOException that writeToFile reports to logcat.
     */
    public static void init(int level, String logPath) {
        logLevel = level;

        if (logPath == null || logPath.isEmpty()) {
            shouldLogToFile = false;
        } else {
            File logDir = new File(logPath);
            
            if (!logDir.exists()) logDir.mkdirs();

            String fileName = generateFileName();
        
            logFilePath = logPath;
            logFileName = fileName;
            Log.i("TsLog", "log path: " + logFilePath + '/' + logFileName);
            shouldLogToFile = true;
        }
    }

    public static void w(String tag, String msg) {
        TsLog.getInstance().warning(tag, msg);
    }
    
    private void debug(String tag, String msg) {
        if (logLevel <= LEVEL_DEBUG) {
            if (shouldLogToFile) {
                writeToFile("D", tag, msg);
            } else {
                Log.i(tag, msg);
            }
        }
    }

    private void error(String tag, String msg) {
        if (logLevel <= LEVEL_ERROR) {
            if (shouldLogToFile) {
                writeToFile("E", tag, msg);
            } else {
                Log.e(tag, msg);
            }
        }
    }

    private void info(String tag, String msg) {
        if (logLevel <= LEVEL_INFO) {
            if (shouldLogToFile) {
                writeToFile("I", tag, msg);
            } else {
                Log.i(tag, msg);
            }
        }
    }

    private TsLog() {}

    public static class SingletonHolder {
        private static TsLog instance = new TsLog();

        private SingletonHolder() {}
    }

    private void warning(String tag, String msg) {
        if (logLevel <= LEVEL_WARNING) {
            if (shouldLogToFile) {
                writeToFile("W", tag, msg);
            } else {
                Log.i(tag, msg);
            }
        }
    }

    /**
     * Opens the file in append mode for each message and closes it through try-with-resources, so
     * no handle is held between calls. Each line is the timestamp, a space, the level letter, a
     * slash, the tag, a colon and the message.
     */
    private void writeToFile(String level, String tag, String msg) {
        File logDir = new File(logFilePath, logFileName);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String timestamp = sdf.format(new Date());

        try (Writer logWriter = new FileWriter(logDir, true)) {
            logWriter.append(timestamp)
                   .append(' ')
                   .append(level)
                   .append('/')
                   .append(tag)
                   .append(": ")
                   .append(msg)
                   .append("\n");
        } catch (IOException e) {
            Log.e("TsLog", "Failed to log message", e);
        }
    }
}
