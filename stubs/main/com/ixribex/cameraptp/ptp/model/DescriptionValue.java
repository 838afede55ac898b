// Stand-in for the PTP camera library (com.ixribex.cameraptp, a USB device library no registry
// serves): the description (allowed values) of a camera property, held in
// Camera.CameraPropDesc.description. The app reads none of its members.
package com.ixribex.cameraptp.ptp.model;

public class DescriptionValue {
}
