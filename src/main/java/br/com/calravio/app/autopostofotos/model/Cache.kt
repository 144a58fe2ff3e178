/*
 * One pending photo: its plate, a date text and image path.
 */
package br.com.calravio.app.autopostofotos.model

data class Cache(
    val placa: String,
    val data: String,
    val filePath: String
)
