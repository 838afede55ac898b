package app.imageconvert

import kotlinx.coroutines.Job

/**
 * One resize request of ImageCovertPlugin: the coroutine doing it and the arguments it was made with.
 */
data class ImageConvertTask(
    val job: Job,
    val imagePath: String,
    val maxLen: Int,
    val format: Int,
    val checkJpegWarnEOF: Int,
    val minSupportSize: Int
)
