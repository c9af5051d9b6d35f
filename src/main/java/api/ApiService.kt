package api

import app.model.OperatorResponseEntity
import app.model.PersonalAdsModelEntity
import app.model.ResponseEntity
import app.model.SettingsConfigResponseEntity
import app.model.TokenResponseEntity
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The app's backend. Paths are relative to the base URL that ApiModule reads from its setting. */
interface ApiService {
    @GET("api/v1/config")
    suspend fun getConfig(): SettingsConfigResponseEntity

    @POST("api/v1/devices/unique")
    suspend fun registerUniqueDevice(@Body body: JsonObject): JsonObject

    @POST("api/v1/devices")
    suspend fun registerDevice(@Body body: JsonObject): JsonObject

    @GET("api/v1/token")
    suspend fun getToken(): TokenResponseEntity

    /** Server locations, each with its servers. */
    @GET("api/v1/locations")
    suspend fun getLocations(): ResponseEntity

    /** Smart operators; their list comes as a JSON string in data. */
    @GET("api/v1/operators")
    suspend fun getSmartOperators(): OperatorResponseEntity

    @POST("api/v1/advertise")
    suspend fun sendAdvertiseInfo(@Body body: JsonObject): PersonalAdsModelEntity
}
