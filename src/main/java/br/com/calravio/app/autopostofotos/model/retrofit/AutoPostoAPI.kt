/*
 * Describes two HTTP endpoints that Retrofit implements: a multipart photo upload and a vehicle
 * lookup, each sending plate and operator as query parameters.
 */
package br.com.calravio.app.autopostofotos.model.retrofit

import br.com.calravio.app.autopostofotos.model.Veiculo
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface AutoPostoAPI {
    /**
     * The path is relative, so it is appended to the base URL, which ends in a slash.
     */
    @POST("foto-upload")
    @Multipart
    fun upload(@Query("placa") placa: String,
               @Query("operador") operador: String,
               @Part foto: MultipartBody.Part): Call<AutoPostoResponse>

    @GET("veiculo")
    fun veiculo(@Query("placa") placa: String,
                @Query("operador") operador: String):Call<Veiculo>
}
