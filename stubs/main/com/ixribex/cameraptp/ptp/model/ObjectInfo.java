// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves): a camera object's PTP ObjectInfo, with the members the app reads.
package com.ixribex.cameraptp.ptp.model;

public class ObjectInfo {
    public int storageId;
    /** PTP ObjectFormat code (0x3801 EXIF/JPEG, 0x3800 other image, 0x3000 undefined, as cameras mark RAW). */
    public int objectFormat;
    /** Size in bytes of the object's data on the camera. */
    public int objectCompressedSize;
    public int imagePixWidth;
    public int imagePixHeight;
    public String filename;
    /** PTP DateTime string, "YYYYMMDDThhmmss". */
    public String captureDate;
}
