package usbstorage

import java.io.File

/**
 * Reads an exact list of files from a text manifest file (one path per line) and copies them to a destination.
 *
 * It implements live progress reporting via the provided `[emit]` callback.
 *
 * @param manifestPath The file path to the manifest file containing the copy list.
 * @param deviceId The device the listed files are read from.
 * @param targetDirectory The target directory for the copied files; null for a new cache session directory.
 * @param originalPaths Original path to report for a listed path, where Dart has one.
 * @param emit Callback emitting progress status for each file copy operation.
 * @return A summary map containing copy results.
 * @throws Exception if the manifest file is not found.
 */
suspend fun FileOperationManager.copyFilesFromManifest(
    manifestPath: String,
    deviceId: String,
    targetDirectory: String?,
    originalPaths: Map<String, Any?>,
    emit: (Map<String, Any?>) -> Unit
): Map<String, Any?> {
    val manifest = File(manifestPath)
    // A missing manifest fails the whole call before any copy starts.
    if (!manifest.exists()) {
        throw Exception("Manifest file not found: $manifestPath")
    }

    // Read and trim lines
    val paths = manifest.readLines().filter { it.isNotBlank() }.map { it.trim() }

    // Blank lines are dropped and whitespace is trimmed, but duplicate paths stay in and are
    // passed on as often as they are listed.
    return copyFilesToCache(paths, deviceId, targetDirectory, originalPaths, emit)
}
