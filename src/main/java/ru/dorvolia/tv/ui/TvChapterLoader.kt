/*
 * Fetches the chapter list for one file from the repository, asking for the video or audio kind as
 * the request says.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvMediaChapter

internal class TvChapterLoader(
    private val repository: CinemaLibraryRepository,
    private val request: TvPlaybackRequest,
    private val fileId: Long,
) {
    suspend fun load(): List<TvMediaChapter> = repository.chapters(
        if (request.video) "video" else "audio",
        fileId,
    )
}
