/*
 * Turns video queue repository streams into VideoQueueList items for display. Both methods
 * debounce emissions by 400 ms, then wrap each value with a message, and replace any error with an
 * empty list carrying the throwable, so subscribers get errors as ordinary items instead of
 * onError.
 */
package com.renrovel.anytimetelemedicine.viewmodel

import com.renrovel.anytimetelemedicine.repository.VideoQueueRepository
import com.renrovel.anytimetelemedicine.repository.model.VideoQueue
import com.renrovel.anytimetelemedicine.viewmodel.data.VideoQueueList
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import timber.log.Timber

class VideoQueueListViewModel(
val videoQueueRepository: VideoQueueRepository
) {

    fun getVideoQueues(): Observable<VideoQueueList> {
        return videoQueueRepository.getQueues()
            .debounce(400, TimeUnit.MILLISECONDS)
            .map {
                Timber.d("Mapping videoqueue to list")
                VideoQueueList(it, "All Queues")
            }
            .onErrorReturn {
                VideoQueueList(emptyList(), "An error occurred", it)
            }
    }

    fun createVideoQueue(videoQueue: VideoQueue): Observable<VideoQueueList> {
        return videoQueueRepository.create(videoQueue)
            .debounce(400, TimeUnit.MILLISECONDS)
            .map {
                Timber.d("Mapping videoqueue to list")
                // The create result is ignored; subscribers get an empty list labelled "All
                // Queues", not the created queue.
                VideoQueueList(emptyList(), "All Queues")
            }
            .onErrorReturn {
                VideoQueueList(emptyList(), "An error occurred", it)
            }
    }

}
