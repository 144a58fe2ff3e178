/*
 * Body type of the plate lookup; MainActivity never reads its fields.
 */
package br.com.calravio.app.autopostofotos.model

data class Veiculo(
    val id: Int,
    val placa: String,
    val operador: String,
    val created_at: String,
    val updated_at: String
)
