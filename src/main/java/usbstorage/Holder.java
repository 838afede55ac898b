/*
 * Declares an empty final class with no fields or methods.
 */
package usbstorage;

public final class Holder {

}
