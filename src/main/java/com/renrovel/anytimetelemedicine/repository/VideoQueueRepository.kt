/*
 * Exposes the video-queue endpoints for listing, creating, ending and updating as Observables
 * taken straight from the request interface. Each adds an empty onNext hook and prints the stack
 * trace of any error.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.model.VideoQueue

import io.reactivex.Observable

class VideoQueueRepository(val requestInterface: RequestInterface) {
    /**
     * Errors are printed here and then delivered unchanged, so subscribers still have to handle
     * onError themselves.
     */
    fun getQueues(): Observable<List<VideoQueue>> = requestInterface.getVideoQueues()
            .doOnNext {
            }
            .doOnError { error -> error.printStackTrace() }

    fun create(videoQueue: VideoQueue): Observable<VideoQueue> = requestInterface.createVideoQueue(videoQueue)
            .doOnNext {
            }
            .doOnError { error -> error.printStackTrace() }

    fun endCall(videoQueue: VideoQueue): Observable<VideoQueue> = requestInterface.endVideoCall(videoQueue)
            .doOnNext {
            }
            .doOnError { error -> error.printStackTrace() }

    fun updateCall(videoQueue: VideoQueue): Observable<VideoQueue> = requestInterface.updateVideoCall(videoQueue)
            .doOnNext {
            }
            .doOnError { error -> error.printStackTrace() }
}
