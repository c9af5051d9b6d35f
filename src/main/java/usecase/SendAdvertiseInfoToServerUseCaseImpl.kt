package usecase

import api.ApiService
import app.model.PersonalAdsModelEntity
import com.google.gson.JsonObject
import javax.inject.Inject

/** Sends the device's advertising info; the backend answers whether and which ads to show. */
class SendAdvertiseInfoToServerUseCaseImpl @Inject constructor(private val api: ApiService) {
    suspend operator fun invoke(info: JsonObject): PersonalAdsModelEntity = api.sendAdvertiseInfo(info)
}
