/*
 * Inflates the disconnect loading dialog. Its root LinearLayout is the only view it exposes, under
 * two names.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.selrabex.jimbo2023.R

/** Views of the disconnect loading dialog, res/layout/dialog_dis_loading.xml. */
class RIntDisLoadingDialogBinding private constructor(val root: LinearLayout) {
    /**
     * The same object as root.
     */
    val dialogContainer: LinearLayout = root

    companion object {
        fun inflate(inflater: LayoutInflater): RIntDisLoadingDialogBinding =
            RIntDisLoadingDialogBinding(inflater.inflate(R.layout.dialog_dis_loading, null, false) as LinearLayout)
    }
}
