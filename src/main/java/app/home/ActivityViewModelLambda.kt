/*
 * A zero-argument function object that returns one of the activity's three ViewModel owner values:
 * the default provider factory, the ViewModelStore or the default creation extras. The value of
 * kind picks which one. It extends Lambda and implements Function0, so it can be passed wherever a
 * () -> Any? is expected.
 */
package app.home

import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Lambda

class ActivityViewModelLambda(private val activity: ComponentActivity, private val kind: Int) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // Kinds 0 to 13 follow kind mod 3 in the order factory, store, extras, so kind 7 gives 7
        // mod 3 = 1, the store. Any other value, negatives included, falls to else and yields the
        // extras.
        return when(kind) {
            0 -> activity.getDefaultViewModelProviderFactory()
            1 -> activity.getViewModelStore()
            2 -> activity.getDefaultViewModelCreationExtras()
            3 -> activity.getDefaultViewModelProviderFactory()
            4 -> activity.getViewModelStore()
            5 -> activity.getDefaultViewModelCreationExtras()
            6 -> activity.getDefaultViewModelProviderFactory()
            7 -> activity.getViewModelStore()
            8 -> activity.getDefaultViewModelCreationExtras()
            9 -> activity.getDefaultViewModelProviderFactory()
            10 -> activity.getViewModelStore()
            11 -> activity.getDefaultViewModelCreationExtras()
            12 -> activity.getDefaultViewModelProviderFactory()
            13 -> activity.getViewModelStore()
            else -> activity.getDefaultViewModelCreationExtras()
        }
    }
}

// The activity's ViewModel owner members are Kotlin properties here; these name their getters.
private fun ComponentActivity.getDefaultViewModelProviderFactory() = defaultViewModelProviderFactory
private fun ComponentActivity.getViewModelStore() = viewModelStore
private fun ComponentActivity.getDefaultViewModelCreationExtras() = defaultViewModelCreationExtras
