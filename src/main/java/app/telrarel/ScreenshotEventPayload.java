/*
 * Immutable record of one detected screenshot, built by both observers in this document and handed
 * to their listeners. All six fields are set once by the constructor. equals, hashCode and
 * toString cover every field, and copy builds a new instance instead of changing this one. The
 * second constructor and copyDefault pick field values through a bitmask, which lets callers leave
 * some arguments out.
 */
package app.telrarel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScreenshotEventPayload {
    /**
     * Set to milliseconds from System.currentTimeMillis when bit 1 is set in the defaulting
     * constructor. Both observers here pass 0 with that bit set, so this holds the creation time.
     */
    public final long timestampMs;

    @NotNull
    public final String filePath;

    /**
     * Empty for file-observer events. For media-store events it holds a MediaStore content URI
     * string, or is empty when the id column is missing.
     */
    @NotNull
    public final String mediaUri;

    @NotNull
    public final String displayName;

    /**
     * Callers here pass "file_observer" or "media_store", paired with confidence "best_effort" or
     * "high" respectively.
     */
    @NotNull
    public final String source;

    @NotNull
    public final String confidence;

    /**
     * Every string argument is checked, and a null makes checkNotNullParameter throw. timestampMs
     * is taken as given, including 0.
     */
    public ScreenshotEventPayload(long timestampMs, @NotNull String filePath, @NotNull String mediaUri, @NotNull String displayName, @NotNull String source, @NotNull String confidence) {
        super();
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(mediaUri, "mediaUri");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(confidence, "confidence");
        this.timestampMs = timestampMs;
        this.filePath = filePath;
        this.mediaUri = mediaUri;
        this.displayName = displayName;
        this.source = source;
        this.confidence = confidence;
    }

    /**
     * Mask bits replace arguments with defaults: bit 1 gives the current time, 2 an empty
     * filePath, 4 an empty mediaUri, and 8 an empty displayName. source and confidence are always
     * taken as passed. For example, mask 5 sets the time and mediaUri, while mask 1 sets only the
     * time.
     */
    public ScreenshotEventPayload(long timestampMs, String filePath, String mediaUri, String displayName, String source, String confidence, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? System.currentTimeMillis() : timestampMs, (mask & 2) != 0 ? "" : filePath, (mask & 4) != 0 ? "" : mediaUri, (mask & 8) != 0 ? "" : displayName, source, confidence);
    }

    /**
     * The alias getters and component1 through component6 return the fields unchanged, with the
     * components in constructor order.
     */
    public final long getTimestampAlias() {
        return this.timestampMs;
    }

    @NotNull
    public final String getFilePathAlias() {
        return this.filePath;
    }

    @NotNull
    public final String getMediaUriAlias() {
        return this.mediaUri;
    }

    @NotNull
    public final String getDisplayNameAlias() {
        return this.displayName;
    }

    @NotNull
    public final String getSourceAlias() {
        return this.source;
    }

    @NotNull
    public final String getConfidenceAlias() {
        return this.confidence;
    }

    public final long component1() {
        return this.timestampMs;
    }

    @NotNull
    public final String component2() {
        return this.filePath;
    }

    @NotNull
    public final String component3() {
        return this.mediaUri;
    }

    @NotNull
    public final String component4() {
        return this.displayName;
    }

    @NotNull
    public final String component5() {
        return this.source;
    }

    @NotNull
    public final String component6() {
        return this.confidence;
    }

    /**
     * timestampMs is copied as passed and is not refreshed to the current time.
     */
    @NotNull
    public final ScreenshotEventPayload copy(long timestampMs, @NotNull String filePath, @NotNull String mediaUri, @NotNull String displayName, @NotNull String source, @NotNull String confidence) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(mediaUri, "mediaUri");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(confidence, "confidence");
        return new ScreenshotEventPayload(timestampMs, filePath, mediaUri, displayName, source, confidence);
    }

    /**
     * Here a set bit keeps this instance's value and a clear bit takes the argument. Bits 1, 2, 4,
     * 8, 16 and 0x20 map to the six fields in constructor order, so mask 0x3E keeps every field
     * except timestampMs.
     */
    public static ScreenshotEventPayload copyDefault(ScreenshotEventPayload screenshotEventPayload, long timestampMs, String filePath, String mediaUri, String displayName, String source, String confidence, int mask, Object object) {
        return screenshotEventPayload.copy(((mask & 1) == 0 ? timestampMs : screenshotEventPayload.timestampMs), ((mask & 2) == 0 ? filePath : screenshotEventPayload.filePath), ((mask & 4) == 0 ? mediaUri : screenshotEventPayload.mediaUri), ((mask & 8) == 0 ? displayName : screenshotEventPayload.displayName), ((mask & 16) == 0 ? source : screenshotEventPayload.source), ((mask & 0x20) == 0 ? confidence : screenshotEventPayload.confidence));
    }

    @NotNull
    @Override
    public String toString() {
        return "ScreenshotEventPayload(timestampMs=" + this.timestampMs + ", filePath=" + this.filePath + ", mediaUri=" + this.mediaUri + ", displayName=" + this.displayName + ", source=" + this.source + ", confidence=" + this.confidence + ')';
    }

    @Override
    public int hashCode() {
        // Folds the fields in constructor order with multiplier 31 (0x1F), and int overflow simply
        // wraps.
        int result = Long.hashCode(this.timestampMs) * 0x1F + this.filePath.hashCode();
        result = (result * 0x1F + this.mediaUri.hashCode()) * 0x1F + this.displayName.hashCode();
        return (result * 0x1F + this.source.hashCode()) * 0x1F + this.confidence.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ScreenshotEventPayload)) {
            return false;
        }
        // Fields are compared in constructor order, and the first mismatch returns false; strings
        // are compared with Intrinsics.areEqual.
        if(this.timestampMs != ((ScreenshotEventPayload)other).timestampMs) {
            return false;
        }
        if(!Intrinsics.areEqual(this.filePath, ((ScreenshotEventPayload)other).filePath)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.mediaUri, ((ScreenshotEventPayload)other).mediaUri)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.displayName, ((ScreenshotEventPayload)other).displayName)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.source, ((ScreenshotEventPayload)other).source)) {
            return false;
        }
        return Intrinsics.areEqual(this.confidence, ((ScreenshotEventPayload)other).confidence);
    }
}
