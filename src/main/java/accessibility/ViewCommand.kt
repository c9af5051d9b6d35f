package accessibility

import android.view.View

/** An accessibility action performed on a view; returns whether it was performed. */
interface ViewCommand {
    fun perform(drawerView: View): Boolean
}
