/*
 * Shows a privacy screen in the language given by App.languageCode and attaches a click handler to
 * its link text. attachBaseContext applies that locale before onCreate, so every resource lookup
 * afterwards uses it. onCreate inflates the layout by hand and checks four child views in order.
 * If one is missing it throws, naming that view; otherwise it builds the binding, shows the root
 * and sets the click listener.
 */
package com.selrabex.jimbo2023.app.ui.privacy

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.os.Bundle
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import databinding.ActivityPrivacyBinding
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import dagger.hilt.android.AndroidEntryPoint
import listeners.ClickListener
import java.util.Locale

@AndroidEntryPoint(AppCompatActivity::class)
class PrivacyActivity : Hilt_PrivacyActivity() {

    companion object {
        const val DEFAULT_FLAG: Int = 0
    }

    private var binding: ActivityPrivacyBinding? = null

    /**
     * Runs before onCreate, so the locale is in place before any layout or string loads.
     * Locale.setDefault also changes the default for the whole process. A null context or
     * configuration attaches the base unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        val lang = App.languageCode
        val localeToSwitchTo = Locale(lang)
        Locale.setDefault(localeToSwitchTo)
        val configuration = newBase?.resources?.configuration
        if (newBase != null && configuration != null) {
            configuration.setLocale(localeToSwitchTo)
            super.attachBaseContext(newBase.createConfigurationContext(configuration) ?: newBase)
        } else
            super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // DEFAULT_FLAG is 0, so attachToRoot is false, and with no parent the inflated root is
        // returned as it is.
        val view = layoutInflater.inflate(R.layout.activity_privacy, null, DEFAULT_FLAG != 0)
        // Id of the view that is checked next, reported if it is missing
        var missingId = R.id.tv_privacy_link
        val clickableText = AppUtils.findView(view, R.id.tv_privacy_link) as TextView?
        if (clickableText != null) {
            missingId = R.id.iv_privacy
            if (AppUtils.findView(view, R.id.iv_privacy) as ImageView? != null) {
                missingId = R.id.tv_privacy_title
                if (AppUtils.findView(view, R.id.tv_privacy_title) as TextView? != null) {
                    missingId = R.id.tv_privacy_text
                    if (AppUtils.findView(view, R.id.tv_privacy_text) as TextView? != null) {
                        // The cast needs the layout root to be a ConstraintLayout; any other root
                        // throws ClassCastException here.
                        val layout = view as ConstraintLayout
                        this.binding = ActivityPrivacyBinding(5, clickableText, layout)

                        setContentView(layout)

                        this.binding!!.clickableText.setOnClickListener(ClickListener(this, 2))
                        return
                    }
                }
            }
        }
        // Reached only after a failed check, so missingId names the first required view that was
        // not found.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }
}
