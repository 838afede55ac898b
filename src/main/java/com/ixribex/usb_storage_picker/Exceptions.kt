package com.ixribex.usb_storage_picker

/**
 * Failures of the USB storage picker's file operations. FileErrorMapper turns each one into the
 * numeric code sent to Dart.
 */

/** The device went away while a copy was running (code 1006). */
class DeviceDisconnectedException(message: String) : Exception(message)

/** A file exists but cannot be read, or yields no content (code 1004). */
class FileCorruptedException(message: String) : Exception(message)

/** A file to copy is missing (code 1003). Not java.io's: FileErrorMapper tests for both. */
class FileNotFoundException(message: String) : Exception(message)

/** StatFs cannot read the volume's file system (code 1007). */
class UnsupportedFileSystemException(message: String) : Exception(message)

/**
 * Under scoped storage the path can only be read through SAF and no persisted grant covers it
 * (code 1014). [path] is the path to ask the user for.
 */
class SafPermissionRequiredException(message: String, val path: String) : Exception(message)
