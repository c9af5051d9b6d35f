package observers

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.disposables.Disposable as RxDisposable

/**
 * An observer that passes each event to [onNext] until disposed; it holds its own subscription so
 * the subscriber can keep it and dispose it later.
 */
class Disposable(private val onNext: Consumer<Any>) :
    AtomicReference<RxDisposable>(), Observer<Any>, RxDisposable {

    override fun onSubscribe(d: RxDisposable) {
        DisposableHelper.setOnce(this, d)
    }

    override fun onNext(t: Any) {
        if (!isDisposed) onNext.accept(t)
    }

    override fun onError(e: Throwable) {
        lazySet(DisposableHelper.DISPOSED)
    }

    override fun onComplete() {
        lazySet(DisposableHelper.DISPOSED)
    }

    override fun dispose() {
        DisposableHelper.dispose(this)
    }

    override fun isDisposed(): Boolean = get() === DisposableHelper.DISPOSED
}
