/*
 * Builds one shared Retrofit client with a Gson converter and creates AutoPostoAPI implementations
 * from it.
 */
package br.com.calravio.app.autopostofotos.model.retrofit

import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitConfig {

    /**
     * A system property can override the base URL; Retrofit requires it to end with a slash.
     */
    private val url = System.getProperty("autoposto.url", "http://app.sample-host.example/api/v1/autoposto/")

    private val retrofit : Retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()


    fun autoPostoAPI() : AutoPostoAPI {
        return retrofit.create(AutoPostoAPI::class.java)
    }
}
