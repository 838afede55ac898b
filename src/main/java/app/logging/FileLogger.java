package app.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.locks.ReentrantLock;

public class FileLogger {
    public static final String TAG = "PixCheese";
    public static String logFilePath;
    public static final String LOG_FILE_NAME = "app_log.txt";
    public static final ReentrantLock lock = new ReentrantLock();



    /**
     * Record a log message to the file and display it in the console
     * @param tag Log tag
     * @param message Log message
     */
    public static void log(String tag, String message) {
        // Display in console
        Log.d(tag, message);
        appendToFile(tag, message);
    }

    /**
     * Set the log file path，Must call this method before using
     * @param path Log file path
     */
    public static void setLogFilePath(String path) {
        logFilePath = path;
    }

    /**
     * Write log messages to a file
     * @param tag Log tag
     * @param message Log message
     */
    public static void appendToFile(String tag, String message) {
        // The static lock serializes appends within this process, so lines from different threads
        // do not interleave.
        lock.lock();
        try {
            // setLogFilePath must come first: a null path throws NullPointerException here, which
            // this catch does not handle; finally still unlocks.
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                logFile.createNewFile(); // Create file if it doesn't exist
            }
            // Append to the file
            Writer fw = new FileWriter(logFile, true);
            try {
                fw.append(tag).append(": ").append(message).append("\n");
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }
}
