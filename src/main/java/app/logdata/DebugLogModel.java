/*
 * Holds one immutable debug log record made of seven strings and an epoch-millisecond timeStamp,
 * and builds such records from scratch or from a loosely typed map. The nested Companion's create
 * stamps the current time and takes the next id from the shared static idCounter. fromMap fills
 * absent or wrongly typed map entries with defaults and advances idCounter only when the map has
 * no string lid. Records compare, hash and print by all eight fields, can be copied with chosen
 * fields kept, and serialize to a JSONObject with the same keys fromMap reads.
 */
package app.logdata;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @description flutter传来的log数据
 */
public final class DebugLogModel {

    /**
     * 获取唯一id:id自增
     */
    public static long idCounter = 0;

    @NotNull
    public final String lid;
    @NotNull
    public final String logType;
    @NotNull
    public final String file;
    @NotNull
    public final String line;
    @NotNull
    public final String func;
    @NotNull
    public final String message;
    /**
     * When the Companion generates it, this is timeStamp formatted as HH:mm:ss.SSS in the default
     * locale, e.g. "13:05:09.042", so it holds no date.
     */
    @NotNull
    public final String time;

    /**
     * Epoch milliseconds from System.currentTimeMillis, unless fromMap took the value from the
     * map.
     */
    public final long timeStamp;


    public DebugLogModel(
            @NotNull String lid,
            @NotNull String logType,
            @NotNull String file,
            @NotNull String line,
            @NotNull String func,
            @NotNull String message,
            @NotNull String time,
            long timeStamp
    ) {
        // Each string argument is checked and a null one throws, so every String field is
        // non-null, which hashCode relies on.
        Intrinsics.checkNotNullParameter(lid, "lid");
        Intrinsics.checkNotNullParameter(logType, "logType");
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(line, "line");
        Intrinsics.checkNotNullParameter(func, "func");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(time, "time");
        this.lid = lid;
        this.logType = logType;
        this.file = file;
        this.line = line;
        this.func = func;
        this.message = message;
        this.time = time;
        this.timeStamp = timeStamp;
    }

    @NotNull
    public final String getLid() {
        return lid;
    }

    @NotNull
    public final String getLogType() {
        return logType;
    }

    @NotNull
    public final String getFile() {
        return file;
    }

    @NotNull
    public final String getLine() {
        return line;
    }

    @NotNull
    public final String getFunc() {
        return func;
    }

    @NotNull
    public final String getMessage() {
        return message;
    }

    @NotNull
    public final String getTime() {
        return time;
    }

    public final long getTimeStamp() {
        return timeStamp;
    }

    /**
     * The ...Value accessors return exactly the same fields as the plain getters above.
     */
    @NotNull
    public final String getLidValue() {
        return lid;
    }

    @NotNull
    public final String getLogTypeValue() {
        return logType;
    }

    @NotNull
    public final String getFileValue() {
        return file;
    }

    @NotNull
    public final String getLineValue() {
        return line;
    }

    @NotNull
    public final String getFuncValue() {
        return func;
    }

    @NotNull
    public final String getMessageValue() {
        return message;
    }

    @NotNull
    public final String getTimeValue() {
        return time;
    }

    public final long getTimeStampValue() {
        return timeStamp;
    }

    /**
     * Builds the new record from the arguments alone; nothing is taken from this instance and
     * idCounter does not move.
     */
    @NotNull
    public final DebugLogModel copy(
            @NotNull String lid,
            @NotNull String logType,
            @NotNull String file,
            @NotNull String line,
            @NotNull String func,
            @NotNull String message,
            @NotNull String time,
            long timeStamp
    ) {
        Intrinsics.checkNotNullParameter(lid, "lid");
        Intrinsics.checkNotNullParameter(logType, "logType");
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(line, "line");
        Intrinsics.checkNotNullParameter(func, "func");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(time, "time");
        return new DebugLogModel(lid, logType, file, line, func, message, time, timeStamp);
    }

    /**
     * Each set bit of mask keeps that field from debugLogModel, and each clear bit takes the
     * matching argument. Bits 1, 2, 4, 8, 16, 32, 64 and 128 cover lid through timeStamp in
     * declaration order. For example, mask 254 keeps every field but lid, so only the lid argument
     * is used, while mask 0 uses every argument.
     */
    public static DebugLogModel copyWithDefaults(DebugLogModel debugLogModel, String lid, String logType, String file, String line, String func, String message, String time, long timeStamp, int mask, Object marker) {

        String lidValue = (mask & 1) != 0 ? debugLogModel.lid : lid;
        String logTypeValue = (mask & 2) != 0 ? debugLogModel.logType : logType;
        String fileValue = (mask & 4) != 0 ? debugLogModel.file : file;
        String lineValue = (mask & 8) != 0 ? debugLogModel.line : line;
        String funcValue = (mask & 16) != 0 ? debugLogModel.func : func;
        String messageValue = (mask & 32) != 0 ? debugLogModel.message : message;
        String timeValue = (mask & 64) != 0 ? debugLogModel.time : time;
        long timeStampValue = (mask & 128) != 0 ? debugLogModel.timeStamp : timeStamp;
        return debugLogModel.copy(lidValue, logTypeValue, fileValue, lineValue, funcValue, messageValue, timeValue, timeStampValue);
    }

    @NotNull
    @Override
    public String toString() {
        return "DebugLogModel(lid=" + lid + ", logType=" + logType + ", file=" + file + ", line=" + line + ", func=" + func + ", message=" + message + ", time=" + time + ", timeStamp=" + timeStamp + ')';
    }

    @Override
    public int hashCode() {
        // Folds the same eight fields that equals compares, left to right with multiplier 31, so
        // equal records hash equally. Int overflow simply wraps.
        return (((((((((((((lid.hashCode() * 31) + logType.hashCode()) * 31) + file.hashCode()) * 31) + line.hashCode()) * 31) + func.hashCode()) * 31) + message.hashCode()) * 31) + time.hashCode()) * 31) + Long.hashCode(timeStamp);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // The class is final, so the instanceof test below is an exact type check.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DebugLogModel)) {
            return false;
        }
        DebugLogModel debugLogModel = (DebugLogModel) obj;
        if (!Intrinsics.areEqual(lid, debugLogModel.lid)) {
            return false;
        }
        if (!Intrinsics.areEqual(logType, debugLogModel.logType)) {
            return false;
        }
        if (!Intrinsics.areEqual(file, debugLogModel.file)) {
            return false;
        }
        if (!Intrinsics.areEqual(line, debugLogModel.line)) {
            return false;
        }
        if (!Intrinsics.areEqual(func, debugLogModel.func)) {
            return false;
        }
        if (!Intrinsics.areEqual(message, debugLogModel.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(time, debugLogModel.time)) {
            return false;
        }
        return timeStamp == debugLogModel.timeStamp;
    }


    public static final long getIdCounter() {
        return idCounter;
    }

    public static final void setIdCounter(long value) {
        idCounter = value;
    }

    @NotNull
    public final JSONObject toJson() throws JSONException {
        // Uses the key names fromMap reads. timeStamp goes in as a number and every other field as
        // a string.
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("lid", lid);
        jSONObject.put("logType", logType);
        jSONObject.put("file", file);
        jSONObject.put("line", line);
        jSONObject.put("func", func);
        jSONObject.put("message", message);
        jSONObject.put("time", time);
        jSONObject.put("timeStamp", timeStamp);
        return jSONObject;
    }

    @NotNull
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Bits 2, 4 and 8 of mask replace file, line and func with the empty string before create
         * is called. logType and message are always passed through, so mask 6 blanks file and line
         * but keeps func.
         */
        public static DebugLogModel createWithDefaults(Companion companion, String logType, String file, String line, String func, String message, int mask, Object marker) {
            if ((mask & 2) != 0) {
                file = "";
            }
            String fileValue = file;
            if ((mask & 4) != 0) {
                line = "";
            }
            String lineValue = line;
            if ((mask & 8) != 0) {
                func = "";
            }
            return companion.create(logType, fileValue, lineValue, func, message);
        }

        @NotNull
        public final DebugLogModel create(
                @NotNull String logType,
                @NotNull String file,
                @NotNull String line,
                @NotNull String func,
                @NotNull String message
        ) {
            Intrinsics.checkNotNullParameter(logType, "logType");
            Intrinsics.checkNotNullParameter(file, "file");
            Intrinsics.checkNotNullParameter(line, "line");
            Intrinsics.checkNotNullParameter(func, "func");
            Intrinsics.checkNotNullParameter(message, "message");
            // The clock is read once, so timeStamp and the formatted time describe the same
            // instant.
            long currentTimeMillis = System.currentTimeMillis();
            // Consecutive calls yield lids "1", "2", "3" and so on, unless setIdCounter resets the
            // counter.
            setIdCounter(getIdCounter() + 1);
            String id = String.valueOf(getIdCounter());
            Locale locale = Locale.getDefault();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", locale);
            Date date = new Date(currentTimeMillis);
            String format = simpleDateFormat.format(date);
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            return new DebugLogModel(id, logType, file, line, func, message, format, currentTimeMillis);
        }

        @NotNull
        public final DebugLogModel fromMap(@NotNull Map<String, ?> map) {
            Intrinsics.checkNotNullParameter(map, "map");
            // Any Number is accepted and narrowed with longValue, so a Double 1.5E12 becomes
            // 1500000000000L and any fraction is dropped. A missing or non-numeric value falls
            // back to the current time.
            Object rawTimeStamp = map.get("timeStamp");
            Number number = rawTimeStamp instanceof Number ? (Number) rawTimeStamp : null;
            long timeStamp = number != null ? number.longValue() : System.currentTimeMillis();
            Object rawLid = map.get("lid");
            // A string lid from the map is kept as is and leaves idCounter alone. Only a missing
            // or non-string lid draws a new id.
            String id = rawLid instanceof String ? (String) rawLid : null;
            if (id == null) {
                setIdCounter(getIdCounter() + 1);
                id = String.valueOf(getIdCounter());
            }
            Object rawLogType = map.get("logType");
            String logType = rawLogType instanceof String ? (String) rawLogType : null;
            if (logType == null) {
                logType = "flutter";
            }
            // A value of the wrong type counts as absent. An Integer line of 42 becomes "" rather
            // than "42", and the same holds for file, func and message.
            Object rawFile = map.get("file");
            String file = rawFile instanceof String ? (String) rawFile : null;
            if (file == null) {
                file = "";
            }
            Object rawLine = map.get("line");
            String line = rawLine instanceof String ? (String) rawLine : null;
            if (line == null) {
                line = "";
            }
            Object rawFunc = map.get("func");
            String func = rawFunc instanceof String ? (String) rawFunc : null;
            if (func == null) {
                func = "";
            }
            Object rawMessage = map.get("message");
            String message = rawMessage instanceof String ? (String) rawMessage : null;
            if (message == null) {
                message = "";
            }
            Object rawTime = map.get("time");
            String time = rawTime instanceof String ? (String) rawTime : null;
            // The fallback is derived from timeStamp, which may itself have come from the map, so
            // the two fields agree.
            if (time == null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                Date date = new Date(timeStamp);
                time = simpleDateFormat.format(date);
            }
            Intrinsics.checkNotNull(time);
            return new DebugLogModel(id, logType, file, line, func, message, time, timeStamp);
        }
    }
}
