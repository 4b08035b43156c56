/*
 * Hilt module that builds the networking graph once per application. A disk cache in the app's
 * cache directory feeds the OkHttp client, and that client backs the Retrofit ApiService. Each
 * provider is a singleton, so every injection point shares one client, cache and set of timeouts.
 */
package com.talrovel.z.api

import android.content.Context
import com.talrovel.z.api.interceptors.HeadersInterceptor
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkService {

    const val HEADER_KEY_AUTHORIZATION = "Api-Key"

    const val HEADER_TOKEN = "Token"

    private const val CACHE_FILE_NAME = "http-cache"

    /**
     * 1024 * 1024 * 60 gives 62,914,560 bytes, the cache's upper size limit.
     */
    private const val CACHE_SIZE = 1024 * 1024 * 60L

    /**
     * Timeouts are in milliseconds: 10 seconds for writes, and 20 seconds each for connect and
     * read.
     */
    const val TIMEOUT_WRITE = 10000L

    const val TIMEOUT_CONNECTION = 20000L

    const val TIMEOUT_READ = 20000L

    const val BASE_HTTP_CLIENT_BUILDER = "BaseHttpClientBuilder"

    @Provides
    @Singleton
    fun provideApiService(httpClient: OkHttpClient): ApiService {
        return Retrofit.Builder()
            .client(httpClient)
            .baseUrl(System.getProperty("talrovel.api.host", "https://mobile.filestore.example"))
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
            .create(ApiService::class.java)
    }

    @Provides
    @Singleton
    fun provideCache(@ApplicationContext context: Context): Cache {
        return Cache(File(context.cacheDir, CACHE_FILE_NAME), CACHE_SIZE)
    }

    @Provides
    @Singleton
    fun provideHttpClient(
        @ApplicationContext context: Context,
        loggingInterceptor: HttpLoggingInterceptor,
        headersInterceptor: HeadersInterceptor,
        cache: Cache
    ): OkHttpClient {
        // Application interceptors run in the order added, so the logging interceptor sees each
        // request before the headers interceptor changes it.
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(headersInterceptor)
            .cache(cache)
            .build()
    }

    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Level NONE makes the interceptor log nothing, though it stays in the client's chain.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
        return loggingInterceptor
    }
}
