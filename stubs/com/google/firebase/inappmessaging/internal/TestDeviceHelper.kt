// Stand-in for Firebase In-App Messaging's TestDeviceHelper: the device is in test mode once a fetch
// returns a test campaign.
package com.google.firebase.inappmessaging.internal

import fetch.CampaignsResponse

class TestDeviceHelper {
    @Volatile
    var isDeviceInTestMode = false
        private set

    fun processCampaignFetch(response: CampaignsResponse) {
        if (response.messages.any { it.isTestCampaign }) isDeviceInTestMode = true
    }
}
