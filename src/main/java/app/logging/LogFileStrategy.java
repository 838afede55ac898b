package app.logging;

import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the platform log files by day, so each day's lines go to a file of their own.
 */
public class LogFileStrategy implements FileNameGenerator {
    @Override
    public boolean isFileNameChangeable() {
        return true;
    }

    @Override
    public String generateFileName(int logLevel, long timestamp) {
        return "log-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timestamp)) + ".txt";
    }
}
