package com.talrorix.labcentral.labapp.webservice

import com.tickaroo.tikxml.TikXml
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitWebService {
    private var retrofit: Retrofit? = null


    fun getClient(): Retrofit {
        val logging = HttpLoggingInterceptor()
        // BASIC keeps the Authorization header out of the log
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // Only the client built when Retrofit is (re)built reaches it, since the instance is cached
        // below.
        val httpClient = OkHttpClient.Builder()
        httpClient.connectTimeout(1, TimeUnit.MINUTES).writeTimeout(1, TimeUnit.MINUTES).readTimeout(1, TimeUnit.MINUTES)

        var client = httpClient.addInterceptor(logging).build()

        TikXmlConverterFactory.create(TikXml.Builder().build())


        // The Retrofit instance is reused while the configured server stays the same
        val baseUrl = LabWebservice.getServerBaseUrl() + "/"
        if (retrofit == null || retrofit?.baseUrl().toString() != baseUrl) {
            retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
        }

        // retrofit is a var, so it cannot be smart-cast after the null check; the elvis gives a
        // non-null type.
        return retrofit ?: throw NullPointerException()
    }

    /**
     * Each access creates a new API proxy over the cached Retrofit.
     */
    val APIService: API
        get() = RetrofitWebService.getClient().create(API::class.java)

}
