/*
 * Shows the server chooser. onCreate inflates VpnServersBinding and launches loadLocations in the
 * lifecycle scope, which calls the backend once and fills the list. The reply is checked in order:
 * missing reply or non-2xx status, then isBlocked, then an empty location list. Only a reply that
 * passes all three builds rows. Each location lists its servers, and tapping one publishes the
 * location with the server's index on the shared bus, then finishes the screen.
 */
package com.selrabex.jimbo2023.app.ui.servers

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import api.ApiService
import app.ads.DisconnectDialogClickListener
import app.model.ResponseEntity
import coil.load
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.LocationModel
import dagger.hilt.android.AndroidEntryPoint
import events.BusRegistry
import events.ServerSelection
import kotlinx.coroutines.launch
import logging.ErrorLogger
import prefs.AppPreferences
import java.util.Locale
import javax.inject.Inject

/**
 * Lists the backend's locations (flag and name) with their servers; a tap on a server publishes
 * ServerSelection(location, serverIndex) and closes the screen. A failed or empty reply shows a
 * message; a reply that blocks this version shows the invalid-update dialog. The reply's isIranianUser,
 * when sent, is kept in IS_IRANIAN_USER.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class ServerActivity : Hilt_ServerActivity() {
    val logTag = "ServerActivity"

    @Inject
    lateinit var apiService: ApiService
    /**
     * Set in onCreate and never cleared, so the non-null asserts in showMessage hold once onCreate
     * has run.
     */
    var binding: VpnServersBinding? = null

    override fun attachBaseContext(newBase: Context?) {
        val locale = Locale(App.languageCode)
        Locale.setDefault(locale)
        val config = newBase?.resources?.configuration?.apply { setLocale(locale) }
        super.attachBaseContext(config?.let { newBase.createConfigurationContext(it) } ?: newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VpnServersBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        // The coroutine belongs to the lifecycle scope, so leaving the screen cancels a pending
        // request.
        lifecycleScope.launch { loadLocations() }
    }

    suspend fun loadLocations() {
        // Any exception from the call is logged and turned into a null reply, which then takes the
        // error-message branch.
        val reply: ResponseEntity? = try {
            apiService.getLocations()
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "loadLocations", e, "")
            null
        }
        // Stored before the view checks, so the flag is kept even when the reply is an error or
        // blocks this version.
        reply?.isIranianUser?.let { AppPreferences.IS_IRANIAN_USER.setBoolean(it) }
        val binding = binding ?: return
        binding.progress.visibility = View.GONE
        val locations = reply?.data
        when {
            // Example: status 404 with message "x" shows "x", and a failed call shows
            // vpn_servers_error. A blocked reply with status 200 reaches the dialog branch, but a
            // blocked one with status 500 only shows a message.
            reply == null || reply.status !in 200..299 -> showMessage(reply?.message ?: getString(R.string.vpn_servers_error))
            reply.isBlocked == true -> showInvalidUpdateDialog(reply.message)
            locations.isNullOrEmpty() -> showMessage(getString(R.string.vpn_servers_empty))
            else -> locations.forEach { addLocation(binding.list, it) }
        }
    }

    private fun showMessage(text: String) {
        binding!!.message.text = text
        binding!!.message.visibility = View.VISIBLE
    }

    private fun addLocation(list: LinearLayout, location: LocationModel) {
        val item = layoutInflater.inflate(R.layout.vpn_servers_location, list, false)
        // Coil loads the flag into the image view asynchronously.
        item.findViewById<ImageView>(R.id.vpn_location_flag).load(location.flagUrl)
        item.findViewById<TextView>(R.id.vpn_location_name).text = location.name
        val servers = item.findViewById<LinearLayout>(R.id.vpn_location_servers)
        // A location with null servers shows only its header.
        location.servers.orEmpty().forEachIndexed { index, server ->
            val row = TextView(this)
            row.text = server.name
            row.textSize = 16f
            // These paddings are pixels, not dp.
            row.setPadding(0, 16, 0, 16)
            row.setOnClickListener {
                // The index is the position in location.servers, so the receiver must resolve the
                // server from the same list.
                BusRegistry.bus.onNext(ServerSelection(location, index))
                finish()
            }
            servers.addView(row)
        }
        list.addView(item)
    }

    fun showInvalidUpdateDialog(message: String?) {
        // Not cancelable, so the button is the only way out of the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.vpn_servers_update_title)
            .setMessage(message ?: getString(R.string.vpn_servers_update_message))
            .setPositiveButton(R.string.vpn_servers_update, null)
            .setCancelable(false)
            .show()
        // getButton returns the button only after show(). Replacing its click listener there also
        // stops the dialog from dismissing itself on a tap.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(DisconnectDialogClickListener(dialog, this, 1))
    }
}
