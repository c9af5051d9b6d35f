/*
 * Holds the server-list state of the splash screen, read from AppDataStore when the view model is
 * created. SplashActivity.loadSmartServer prepends new server keys and cache entries to these
 * lists.
 */
package com.selrabex.jimbo2023.app.ui.splash

import factories.ServerListInitializer

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache

import dagger.hilt.android.lifecycle.HiltViewModel

import usecase.GetSettingsConfigUseCaseImpl
import usecase.GetSmartOperatorsListUseCaseImpl
import usecase.SaveSettingsConfigUseCaseImpl
import usecase.SendAdvertiseInfoToServerUseCaseImpl

import storage.AppDataStore

import javax.inject.Inject

@HiltViewModel
class SplashViewModel @Inject constructor(
    application: Application,
    private val sendAdvertiseInfoToServerUseCaseImpl: SendAdvertiseInfoToServerUseCaseImpl,
    getSmartOperatorsListUseCaseImpl: GetSmartOperatorsListUseCaseImpl,
    val getSettingsConfigUseCaseImpl: GetSettingsConfigUseCaseImpl,
    private val saveSettingsConfigUseCaseImpl: SaveSettingsConfigUseCaseImpl,
) : AndroidViewModel(application) {

    var servers = AppDataStore.getServerList()
    /**
     * A missing key yields the default "", and orEmpty turns a null result into "" too.
     */
    val subscriptionId: String = AppDataStore.getPreferences().getString("cache_subscription_id", "")
        .orEmpty()
    val defaultRemarks: String = ""
    val serversCache = arrayListOf<ServersCache>()
    /**
     * ServerListInitializer(3) runs only on the first read of this property.
     */
    val serverListFlow by lazy(ServerListInitializer(3))
}
