/*
 * Gson fills this with the upload endpoint's status and message fields.
 */
package br.com.calravio.app.autopostofotos.model.retrofit

data class AutoPostoResponse(
        val status: String,
        val message: String
)
