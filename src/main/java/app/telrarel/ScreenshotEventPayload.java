package app.telrarel;

import n20.l0_2;
import n20.w_2;

import o80.l_2;
import o80.m_2;

/**
 * Immutable value for one detected screenshot. Every string is non-null, and a missing value is ""
 * rather than null.
 */
public final class ScreenshotEventPayload {
    public final long timestampMs;

    @l_2
    public final String filePath;

    @l_2
    public final String mediaUri;

    @l_2
    public final String displayName;

    @l_2
    public final String source;

    @l_2
    public final String confidence;

    public ScreenshotEventPayload(long timestampMs, @l_2 String filePath, @l_2 String mediaUri, @l_2 String displayName, @l_2 String source, @l_2 String confidence) {
        super();
        l0_2.p(filePath, "filePath");
        l0_2.p(mediaUri, "mediaUri");
        l0_2.p(displayName, "displayName");
        l0_2.p(source, "source");
        l0_2.p(confidence, "confidence");
        this.timestampMs = timestampMs;
        this.filePath = filePath;
        this.mediaUri = mediaUri;
        this.displayName = displayName;
        this.source = source;
        this.confidence = confidence;
    }

    /**
     * Default-argument constructor. Bits 1, 2, 4 and 8 replace timestampMs with the current time
     * and filePath, mediaUri and displayName with "". source and confidence have no default and
     * must be supplied. For example, mask 5 keeps the given filePath and displayName and defaults
     * the timestamp and media URI.
     */
    public ScreenshotEventPayload(long timestampMs, String filePath, String mediaUri, String displayName, String source, String confidence, int mask, w_2 defaultConstructorMarker) {
        if((mask & 1) != 0) {
            timestampMs = System.currentTimeMillis();
        }
        if((mask & 2) != 0) {
            filePath = "";
        }
        if((mask & 4) != 0) {
            mediaUri = "";
        }
        if((mask & 8) != 0) {
            displayName = "";
        }
        // The values still go through the main constructor's null checks, so a null in an unmasked
        // string slot throws.
        this(timestampMs, filePath, mediaUri, displayName, source, confidence);
    }

    public final long getTimestampAlias() {
        return this.timestampMs;
    }

    @l_2
    public final String getFilePathAlias() {
        return this.filePath;
    }

    @l_2
    public final String getMediaUriAlias() {
        return this.mediaUri;
    }

    @l_2
    public final String getDisplayNameAlias() {
        return this.displayName;
    }

    @l_2
    public final String getSourceAlias() {
        return this.source;
    }

    @l_2
    public final String getConfidenceAlias() {
        return this.confidence;
    }

    public final long component1() {
        return this.timestampMs;
    }

    @l_2
    public final String component2() {
        return this.filePath;
    }

    @l_2
    public final String component3() {
        return this.mediaUri;
    }

    @l_2
    public final String component4() {
        return this.displayName;
    }

    @l_2
    public final String component5() {
        return this.source;
    }

    @l_2
    public final String component6() {
        return this.confidence;
    }

    @l_2
    public final ScreenshotEventPayload copy(long timestampMs, @l_2 String filePath, @l_2 String mediaUri, @l_2 String displayName, @l_2 String source, @l_2 String confidence) {
        l0_2.p(filePath, "filePath");
        l0_2.p(mediaUri, "mediaUri");
        l0_2.p(displayName, "displayName");
        l0_2.p(source, "source");
        l0_2.p(confidence, "confidence");
        return new ScreenshotEventPayload(timestampMs, filePath, mediaUri, displayName, source, confidence);
    }

    /**
     * Bits 1 through 0x20 follow parameter order. A set bit keeps the existing field and ignores
     * the argument, so mask 0x3F returns an equal copy.
     */
    public static ScreenshotEventPayload copyDefault(ScreenshotEventPayload screenshotEventPayload, long timestampMs, String filePath, String mediaUri, String displayName, String source, String confidence, int mask, Object object) {
        return screenshotEventPayload.copy(((mask & 1) == 0 ? timestampMs : screenshotEventPayload.timestampMs), ((mask & 2) == 0 ? filePath : screenshotEventPayload.filePath), ((mask & 4) == 0 ? mediaUri : screenshotEventPayload.mediaUri), ((mask & 8) == 0 ? displayName : screenshotEventPayload.displayName), ((mask & 16) == 0 ? source : screenshotEventPayload.source), ((mask & 0x20) == 0 ? confidence : screenshotEventPayload.confidence));
    }

    @l_2
    @Override
    public String toString() {
        return "ScreenshotEventPayload(timestampMs=" + this.timestampMs + ", filePath=" + this.filePath + ", mediaUri=" + this.mediaUri + ", displayName=" + this.displayName + ", source=" + this.source + ", confidence=" + this.confidence + ')';
    }

    @Override
    public int hashCode() {
        // Combines all six fields with multiplier 31 in declaration order. Keep it in step with
        // equals whenever fields change.
        int result = Long.hashCode(this.timestampMs) * 0x1F + this.filePath.hashCode();
        result = (result * 0x1F + this.mediaUri.hashCode()) * 0x1F + this.displayName.hashCode();
        return (result * 0x1F + this.source.hashCode()) * 0x1F + this.confidence.hashCode();
    }

    @Override
    public boolean equals(@m_2 Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ScreenshotEventPayload)) {
            return false;
        }
        // The timestamp is part of equality, so two payloads for the same file created at
        // different milliseconds are unequal.
        if(this.timestampMs != ((ScreenshotEventPayload)other).timestampMs) {
            return false;
        }
        if(!l0_2.g(this.filePath, ((ScreenshotEventPayload)other).filePath)) {
            return false;
        }
        if(!l0_2.g(this.mediaUri, ((ScreenshotEventPayload)other).mediaUri)) {
            return false;
        }
        if(!l0_2.g(this.displayName, ((ScreenshotEventPayload)other).displayName)) {
            return false;
        }
        if(!l0_2.g(this.source, ((ScreenshotEventPayload)other).source)) {
            return false;
        }
        return l0_2.g(this.confidence, ((ScreenshotEventPayload)other).confidence);
    }
}
