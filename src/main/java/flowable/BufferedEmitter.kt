package flowable

// Flowable.create with BackpressureStrategy.BUFFER hands its source a buffering FlowableEmitter.
typealias BufferedEmitter<T> = io.reactivex.rxjava3.core.FlowableEmitter<T>
