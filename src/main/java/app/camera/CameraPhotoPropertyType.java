/*
 * Turns a drive-mode property value into display text. The value is narrowed to an Integer where
 * possible and looked up in a fixed label map, and the label wins only when the accompanying text
 * is blank or just repeats the number.
 */
package app.camera;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@kotlin.jvm.internal.SourceDebugExtension("SMAP\nCameraPhotoSavingType.kt\nKotlin\n*S Kotlin\n*F\n+ 1 CameraPhotoSavingType.kt\ncom/example/photoapp/channel/camera/CameraPhotoPropertyType\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,76:1\n1#2:77\n*E\n")
public final class CameraPhotoPropertyType {

    @NotNull
    public static final CameraPhotoPropertyType INSTANCE = new CameraPhotoPropertyType();

    @NotNull
    public static final String PROPERTY_DRIVE_MODE = "PropertyDriveMode";

    /**
     * Keys 8 and 17 are absent, so those values fall through to the text or to the raw value.
     */
    @NotNull
    public static final Map<Integer, String> DRIVE_MODE_LABELS = MapsKt.mapOf(
            TuplesKt.to(1, "Single frame"),
            TuplesKt.to(2, "Continuous high speed"),
            TuplesKt.to(3, "Continuous low speed"),
            TuplesKt.to(4, "Single Shot"),
            TuplesKt.to(5, "Multiple Exposure"),
            TuplesKt.to(6, "ADV"),
            TuplesKt.to(7, "Panorama"),
            TuplesKt.to(9, "HDR"),
            TuplesKt.to(10, "Auto BKT"),
            TuplesKt.to(11, "ISO BKT"),
            TuplesKt.to(12, "Film Simulation BKT"),
            TuplesKt.to(13, "White Balance BKT"),
            TuplesKt.to(14, "Dynamic Range BKT"),
            TuplesKt.to(15, "FocuS BKT"),
            TuplesKt.to(16, "Pixel Shift Multi Shooting"),
            TuplesKt.to(18, "Pixel Shift Multi High resolution Shooting")
    );

    // Returns the drive mode label for a known value, otherwise the trimmed text or the raw value as text.
    @NotNull
    public final String formatValue(@Nullable Object value, @NotNull String propertyValue) {
        Intrinsics.checkNotNullParameter(propertyValue, "propertyValue");
        String trimmed = StringsKt.trim((CharSequence) propertyValue).toString();
        // Long values are kept only inside the int range, and strings only when they parse as an
        // int; for example, 5000000000L or "abc" give null and therefore no label.
        Integer normalizedValue = value instanceof Integer ? (Integer) value
                : value instanceof Long ? (((Long) value) >= -0x80000000L && ((Long) value) < 0x80000000L ? Integer.valueOf((int) (long) (Long) value) : null)
                : value instanceof String ? StringsKt.toIntOrNull((String) value) : null;

        Integer toScalar = normalizedValue;
        String label = toScalar != null ? (String) DRIVE_MODE_LABELS.get(toScalar.intValue()) : null;
        // For example, value 2 with text " 2 " trims to "2", matches, and yields "Continuous high
        // speed", while value 1 with text "Manual" returns "Manual".
        if (label != null && (trimmed.length() == 0 || Intrinsics.areEqual(trimmed, toScalar.toString()))) {
            return label;
        } else {
            if (trimmed.length() != 0) {
                return trimmed;
            }
            // Reached when there is no usable label and the text is blank: value 8 gives "8", and
            // a null value gives "".
            String text = value != null ? value.toString() : null;
            return text != null ? text : "";
        }
    }
}
