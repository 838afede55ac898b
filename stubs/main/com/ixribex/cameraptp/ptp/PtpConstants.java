// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves): which USB devices it treats as PTP cameras.
package com.ixribex.cameraptp.ptp;

public final class PtpConstants {
    /**
     * USB vendor ids (usb.ids) of the camera makers whose cameras speak PTP over USB.
     */
    private static final int[] CAMERA_VENDOR_IDS = {
            0x040A, // Kodak
            0x04A9, // Canon
            0x04B0, // Nikon
            0x04CB, // Fujifilm
            0x04DA, // Panasonic
            0x054C, // Sony
            0x05CA, // Ricoh
            0x07B4, // Olympus
            0x0A17, // Pentax
            0x1003, // Sigma
            0x1A98, // Leica Camera
            0x22DB, // Phase One
            0x25FB, // Pentax Ricoh Imaging
            0x2672, // GoPro
            0x2756, // Hasselblad
    };

    private PtpConstants() {
    }

    public static boolean isCompatibleVendor(int vendorId) {
        for (int id : CAMERA_VENDOR_IDS) {
            if (id == vendorId) {
                return true;
            }
        }
        return false;
    }
}
