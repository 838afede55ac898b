/*
 * A queued directory with its depth and optional top-level name.
 */
package fileops

import java.io.File

data class DirEntry(val dir: File, val depth: Int, val topLevelName: String? = null)
