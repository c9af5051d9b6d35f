package reactive

typealias Emitter<T> = io.reactivex.rxjava3.core.FlowableEmitter<T>
typealias EmitterSource<T> = io.reactivex.rxjava3.core.FlowableOnSubscribe<T>
