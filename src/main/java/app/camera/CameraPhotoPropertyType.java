package app.camera;

import b30.v_2;

import java.util.Map;

import n20.l0_2;

import o10.n1_2;

import o80.l_2;
import o80.m_2;

import q10.x0_2;

@n20.r1_2("SMAP\nCameraPhotoSavingType.kt\nKotlin\n*S Kotlin\n*F\n+ 1 CameraPhotoSavingType.kt\ncom/example/photoapp/channel/camera/CameraPhotoPropertyType\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,76:1\n1#2:77\n*E\n")
public final class CameraPhotoPropertyType {

    @l_2
    public static final CameraPhotoPropertyType INSTANCE = new CameraPhotoPropertyType();

    @l_2
    public static final String PROPERTY_DRIVE_MODE = "PropertyDriveMode";

    /**
     * Values 8 and 17 have no label, so they fall through to the trimmed text or the raw value.
     */
    @l_2
    public static final Map<Integer, String> DRIVE_MODE_LABELS = x0_2.W(
            n1_2.a(1, "Single frame"),
            n1_2.a(2, "Continuous high speed"),
            n1_2.a(3, "Continuous low speed"),
            n1_2.a(4, "Single Shot"),
            n1_2.a(5, "Multiple Exposure"),
            n1_2.a(6, "ADV"),
            n1_2.a(7, "Panorama"),
            n1_2.a(9, "HDR"),
            n1_2.a(10, "Auto BKT"),
            n1_2.a(11, "ISO BKT"),
            n1_2.a(12, "Film Simulation BKT"),
            n1_2.a(13, "White Balance BKT"),
            n1_2.a(14, "Dynamic Range BKT"),
            n1_2.a(15, "FocuS BKT"),
            n1_2.a(16, "Pixel Shift Multi Shooting"),
            n1_2.a(18, "Pixel Shift Multi High resolution Shooting")
    );

    // Returns the drive mode label for a known value, otherwise the trimmed text or the raw value as text.
    @l_2
    public final String formatValue(@m_2 Object value, @l_2 String propertyValue) {
        l0_2.p(propertyValue, "propertyValue");
        String trimmed = v_2.G5(propertyValue).toString();
        // A Long is accepted only within int range. Outside it the result is null and no label is
        // looked up, so it is never truncated: 4294967297L would otherwise become 1.
        Integer normalizedValue = value instanceof Integer ? (Integer) value
                : value instanceof Long ? (((Long) value) >= -0x80000000L && ((Long) value) < 0x80000000L ? Integer.valueOf((int) (long) (Long) value) : null)
                : value instanceof String ? v_2.b1((String) value) : null;

        Integer toScalar = normalizedValue;
        String label = toScalar != null ? (String) DRIVE_MODE_LABELS.get(toScalar.intValue()) : null;
        // The label replaces the text only when the trimmed text is empty or is the number itself.
        // Value 2 with "2" gives "Continuous high speed", while "2 (custom)" is kept.
        if (label != null && (trimmed.length() == 0 || l0_2.g(trimmed, toScalar.toString()))) {
            return label;
        } else {
            if (trimmed.length() != 0) {
                return trimmed;
            }
            // Never returns null.
            String text = value != null ? value.toString() : null;
            return text != null ? text : "";
        }
    }
}
