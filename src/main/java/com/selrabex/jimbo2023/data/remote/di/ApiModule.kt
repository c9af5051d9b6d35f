package com.selrabex.jimbo2023.data.remote.di

import api.ApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.inject.Singleton
import network.AuthHeaderInterceptor
import network.CommonHeaderInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object ApiModule {
    /** The setting that holds the backend's base URL (the stand-in on this machine). */
    const val BASE_URL_PROPERTY = "backend.url"

    /** Key written to a new lock file; doENC signs with the key the lock file holds. */
    val seed: String by lazy {
        ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }

    /** Returns value with its HMAC-SHA256 under the key kept in the lock file, as "value:digest". */
    fun doENC(value: String, lockFilePath: String): String {
        val lockFile = File(lockFilePath)
        if (!lockFile.exists()) lockFile.writeText(seed)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(lockFile.readBytes(), "HmacSHA256"))
        return value + ":" + mac.doFinal(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        // App.onCreate has stored the device id that AuthHeaderInterceptor sends with every call.
        return OkHttpClient.Builder()
            .addInterceptor(AuthHeaderInterceptor())
            .addInterceptor(CommonHeaderInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit {
        val baseUrl = checkNotNull(System.getProperty(BASE_URL_PROPERTY)) {
            "System property $BASE_URL_PROPERTY must hold the backend's URL"
        }
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}

/** Reaches the backend client from classes Hilt does not build. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ApiEntryPoint {
    fun apiService(): ApiService
}
