package disposables

import io.reactivex.rxjava3.disposables.Disposable

/** Ends a subscription kept by a screen. */
object DisposableHelper {
    @JvmStatic
    fun dispose(disposable: Disposable): Boolean {
        if (disposable.isDisposed) return false
        disposable.dispose()
        return true
    }
}
