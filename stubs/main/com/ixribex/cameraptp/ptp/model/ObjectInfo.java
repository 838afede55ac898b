// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves): a camera object's PTP ObjectInfo, with the members the app reads.
package com.ixribex.cameraptp.ptp.model;

public class ObjectInfo {
    /** Size in bytes of the object's data on the camera. */
    public int objectCompressedSize;
}
