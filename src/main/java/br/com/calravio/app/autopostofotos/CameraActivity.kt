/*
 * Photographs the plate passed in the launching intent, in a loop. onCreate asks the system camera
 * for a picture, and each result with a bitmap is stored before the camera is asked again. A
 * cancel or a missing bitmap finishes the activity. On every photo, fotos.cache is read whole,
 * appended to and rewritten.
 */
package br.com.calravio.app.autopostofotos

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity

import br.com.calravio.app.autopostofotos.model.Cache

import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tirarFoto()
    }

    private fun tirarFoto() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1)
    }

    // Each photo goes to its own JPEG file and one more entry in fotos.cache; then the camera opens again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An ACTION_IMAGE_CAPTURE request without EXTRA_OUTPUT returns only a small thumbnail
        // Bitmap under the "data" extra, so that thumbnail is what gets saved.
        val foto = data?.extras?.get("data") as? Bitmap
        if (resultCode != RESULT_OK || foto == null) {
            finish()
            return
        }

        val placa = intent.getStringExtra("placa").orEmpty()
        // createTempFile needs a prefix of at least three characters, so a missing or shorter
        // placa throws IllegalArgumentException here; the random suffix gives every photo a
        // distinct file.
        val arquivo = File.createTempFile(placa, ".jpg", filesDir)
        arquivo.outputStream().use { foto.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val file = File(filesDir, "fotos.cache")
        val fotos = ArrayList<Cache>()
        if (file.exists()) {
            fotos.addAll(Gson().fromJson(file.readText(), Array<Cache>::class.java))
        }
        val agora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        fotos.add(Cache(placa, agora, arquivo.absolutePath))
        file.writeText(Gson().toJson(fotos))

        tirarFoto()
    }
}
