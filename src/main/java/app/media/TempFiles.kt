package app.media

import java.io.File

/**
 * Temp files written beside their target, so that moving one over the target stays on the same
 * file system.
 */
internal object TempFiles {

    fun tempFileFor(target: File): File {
        val directory = target.absoluteFile.parentFile
        return File.createTempFile(".${target.name}.", ".tmp", directory)
    }
}
