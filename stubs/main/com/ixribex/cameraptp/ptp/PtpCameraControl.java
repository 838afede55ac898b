// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves): the image-format and content-type enums and the property text helpers the app names.
// The library's USB Camera implementation itself is not part of the stand-in.
package com.ixribex.cameraptp.ptp;

public class PtpCameraControl {

    /** The kinds of image object a storage listing can be asked for. */
    public enum CameraImageFormat {
        jpgImage, rawImage, hifImage
    }

    /**
     * The kind of content reported with ImageListener.onObjectContentInfoReceived. Its values are
     * not known from the app's code.
     */
    public enum ObjectContentType {
    }

    /**
     * The key the app uses for a property: the constant's name (e.g. "PropertyDriveMode", as
     * CameraPhotoPropertyType.PROPERTY_DRIVE_MODE expects).
     */
    public static String getPropertyString(Camera.PropertyId propertyId) {
        return propertyId.name();
    }

    /**
     * The text of a raw property value. Without the library's per-vendor value tables this is the
     * number itself, which CameraPhotoPropertyType.formatValue replaces by its own label.
     */
    public static String getPropertyValueString(Camera.PropertyId propertyId, int value) {
        return String.valueOf(value);
    }
}
