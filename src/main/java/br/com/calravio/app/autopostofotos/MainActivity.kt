/*
 * Runs the main screen, which keeps the operator name in a small file in app storage, asks for it
 * when none is stored, and offers two actions. Checking a plate calls the server's vehicle lookup
 * and, once any response arrives, opens CameraActivity with the plate and operator as extras.
 * Sending photos reads the pending Cache entries from the fotos.cache JSON file and shows a
 * progress dialog. It then uploads the entries one at a time through chained Retrofit callbacks.
 * When the chain ends, the file is rewritten with only the failed entries, so a later tap retries
 * just those.
 */
package br.com.calravio.app.autopostofotos

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import br.com.calravio.app.autopostofotos.model.Cache
import br.com.calravio.app.autopostofotos.model.Veiculo
import br.com.calravio.app.autopostofotos.model.retrofit.AutoPostoResponse
import br.com.calravio.app.autopostofotos.model.retrofit.RetrofitConfig

import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // "EXEMPLO" marks that no operator name has been stored yet
        if (operador == "EXEMPLO") {
            openInsertOperadorDialog()
        }

        findViewById<TextView>(R.id.tv_version).text = getString(R.string.versao, "1.0")

        findViewById<Button>(R.id.button).setOnClickListener {
            openCameraActivity()
        }

        findViewById<Button>(R.id.btnEnviarFotos).setOnClickListener {
            startPhotoUpload()
        }
    }

    /**
     * Read from disk on every access, so a name written by setOperador is seen at the next read; a
     * missing file yields the "EXEMPLO" marker.
     */
    private val operador: String
        get() {
            val file = File(filesDir, "autoposto.cache")
            return if (file.exists()) {
                file.readText()
            } else {
                "EXEMPLO"
            }
        }

    private fun setOperador(operador: String) {
        // Deleting and recreating the file makes the new name replace the old contents entirely;
        // the name is stored upper-cased, e.g. "joao" becomes "JOAO".
        val file = File(filesDir, "autoposto.cache")
        if (file.exists()) file.delete()
        file.createNewFile()
        file.writeText(operador.toUpperCase(Locale.US))
    }

    private fun startPhotoUpload() {
        val itensNaoEnviados = ArrayList<Cache>()

        // A missing or unreadable file leaves the list empty, which ends in the toast below before
        // any dialog is shown.
        val file = File(filesDir, "fotos.cache")
        if (file.exists() && file.canRead()) {
            val cache =
                FileInputStream(file).use { Gson().fromJson(InputStreamReader(it, Charsets.UTF_8), Array<Cache>::class.java) }
            itensNaoEnviados.addAll(cache)
        }

        if (itensNaoEnviados.size == 0) {
            Toast.makeText(this, "Não há fotos a serem enviadas", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView =
            layoutInflater.inflate(R.layout.dialog_enviando_foto, findViewById<LinearLayout>(R.id.itemRoot))

        val dialogTitle = dialogView.findViewById<TextView>(R.id.textView)
        dialogTitle.text = "Fazendo o envio das fotos! Não saia do aplicativo."

        // The dialog is not cancelable, so it stays up for the whole chain; upload dismisses it
        // once the last entry has been tried.
        val dialog = AlertDialog.Builder(this).setCancelable(false).setView(dialogView).show()

        upload(itensNaoEnviados, dialog)
    }

    // Uploads the photos one after another, moving on to the next one whether the previous succeeded or not
    private fun upload(fotos: List<Cache>, dialog: AlertDialog, i: Int = 0, falhas: ArrayList<Cache> = ArrayList()) {
        // After the last attempt only the entries whose upload failed stay in the cache file.
        if (i == fotos.size) {
            // Overwrites the file, so with no failures it holds "[]" and the next tap reports
            // there is nothing to send.
            File(filesDir, "fotos.cache").writeText(Gson().toJson(falhas))

            dialog.dismiss()
            Toast.makeText(this, "Envio de fotos concluído.", Toast.LENGTH_SHORT).show()
            return
        }

        // The multipart field is named "foto" and carries the file's own name, while the plate and
        // operator travel as separate arguments of the call.
        val body = RequestBody.create(MediaType.parse("image/*"), File(fotos[i].filePath))
        val part =
            MultipartBody.Part.createFormData("foto", File(fotos[i].filePath).name, body)

        // The next call starts only inside this callback, so one request is in flight at a time
        // and the same falhas list is passed along; with three entries the calls run at i=0,1,2
        // and the file is written at i=3.
        RetrofitConfig.autoPostoAPI().upload(fotos[i].placa, operador, part).enqueue(object :
            Callback<AutoPostoResponse> {
            override fun onResponse(call: Call<AutoPostoResponse>, response: Response<AutoPostoResponse>) {
                // A non-success status counts as a failure just like a transport error in
                // onFailure; in both cases the chain moves on to i+1.
                if (!response.isSuccessful) falhas.add(fotos[i])
                upload(fotos, dialog, i + 1, falhas)
            }

            override fun onFailure(call: Call<AutoPostoResponse>, t: Throwable) {
                Toast.makeText(this@MainActivity, "Erro no envio de uma foto.", Toast.LENGTH_SHORT).show()

                falhas.add(fotos[i])
                upload(fotos, dialog, i + 1, falhas)
            }
        })
    }

    private fun openInsertOperadorDialog() {
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_operador, findViewById<LinearLayout>(R.id.itemRoot))

        AlertDialog.Builder(this)
            .setTitle("Insira seu nome")
            .setView(dialogView)
            .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                setOperador(dialogView.findViewById<EditText>(R.id.inputOperador).text.toString().toUpperCase(Locale.US))
            }
            .setNeutralButton(android.R.string.cancel) { _, _ ->
                setOperador("EXEMPLO")
            }
            .show()
    }

    private fun openCameraActivity() {
        val placa = findViewById<EditText>(R.id.inputPlaca).text.toString().toUpperCase(Locale.US)
        // Read once so the lookup call and the extras carry the same value.
        val operador = this.operador

        // Only the length is checked, e.g. "ABC1234" passes, and no character pattern is applied.
        if (placa.length != 7) {
            Toast.makeText(this, "Placa inválida.", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView =
            layoutInflater.inflate(R.layout.dialog_enviando_foto, findViewById<LinearLayout>(R.id.itemRoot))

        val dialogTitle = dialogView.findViewById<TextView>(R.id.textView)
        dialogTitle.text = "Buscando informações do véiculo..."

        val dialog = AlertDialog.Builder(this).setCancelable(false).setView(dialogView).show()


        RetrofitConfig.autoPostoAPI().veiculo(placa, operador).enqueue(object :
            Callback<Veiculo> {
            // Any response, whatever its status, opens the camera screen; only a transport failure
            // keeps the user here.
            override fun onResponse(call: Call<Veiculo>, response: Response<Veiculo>) {
                val intent = Intent(this@MainActivity, CameraActivity::class.java)
                intent.putExtra("placa", placa)
                intent.putExtra("operador", operador)

                dialog.dismiss()
                startActivity(intent)
            }

            override fun onFailure(call: Call<Veiculo>, t: Throwable) {
                dialog.dismiss()
                Log.d("AutoPostoDebug", t.message.toString())

                Toast.makeText(this@MainActivity, "Verifique sua conexão com internet.", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
