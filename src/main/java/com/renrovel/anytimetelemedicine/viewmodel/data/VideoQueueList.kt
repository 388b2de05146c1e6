package com.renrovel.anytimetelemedicine.viewmodel.data

import com.renrovel.anytimetelemedicine.repository.model.VideoQueue

/**
 * Video queues to show, with a status message and the error that occurred, if any.
 */
data class VideoQueueList(
    val videoQueues: List<VideoQueue>?,
    val message: String,
    val error: Throwable? = null
)
