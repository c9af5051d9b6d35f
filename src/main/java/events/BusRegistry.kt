package events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/** The app's event bus: one screen publishes with bus.onNext, another listens by event type. */
object BusRegistry {
    @JvmStatic
    val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    @JvmStatic
    fun <T : Any> listen(type: Class<T>): Observable<T> = bus.ofType(type)
}
