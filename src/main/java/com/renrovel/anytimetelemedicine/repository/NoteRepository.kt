/*
 * Creates notes through requestInterface; the returned Observable only gains logging hooks and
 * runs when subscribed.
 */
package com.renrovel.anytimetelemedicine.repository

import com.renrovel.anytimetelemedicine.repository.api.RequestInterface
import com.renrovel.anytimetelemedicine.repository.model.Note
import io.reactivex.Observable

class NoteRepository constructor(val requestInterface: RequestInterface) {


    fun create(note: Note): Observable<Note> {
        return requestInterface.createNote(note)
            .doOnNext {  }
            .doOnError {
                // Only prints the trace; the error still reaches the subscriber's onError.
                it.printStackTrace()
            }
    }
}
