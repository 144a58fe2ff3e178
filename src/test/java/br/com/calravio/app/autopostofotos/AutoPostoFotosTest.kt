/*
 * Robolectric tests that drive MainActivity and CameraActivity through their views, through files
 * in filesDir and through a MockWebServer. iniciar seeds the operator name and launches
 * MainActivity, and clicar types a plate and presses a button. esperar polls while draining the
 * main looper, because network results arrive from other threads. Tests that never start the
 * server rely on the app's connection failing.
 */
package br.com.calravio.app.autopostofotos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.widget.*
import br.com.calravio.app.autopostofotos.model.Cache
import com.google.gson.Gson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AutoPostoFotosTest {
    private val filesDir = RuntimeEnvironment.getApplication().filesDir
    /**
     * Tests that use it start it on port 8089; the asserted request paths show MainActivity's
     * calls land there.
     */
    private val server = MockWebServer()

    @After
    fun pararServidor() = server.shutdown()

    /**
     * Passing null leaves autoposto.cache unwritten, which makes MainActivity ask for a name. The
     * default "JOAO" reappears as the operador query parameter.
     */
    private fun iniciar(operador: String? = "JOAO"): MainActivity {
        operador?.let { File(filesDir, "autoposto.cache").writeText(it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun clicar(botao: Int, placa: String = ""): MainActivity {
        val activity = iniciar()
        activity.findViewById<EditText>(R.id.inputPlaca).setText(placa)
        activity.findViewById<TextView>(botao).performClick()
        return activity
    }

    /**
     * Polls for up to 10 s, sleeping 10 ms per round and idling the main looper so posted
     * callbacks run. The final assertion fails the test if the condition never became true.
     */
    private fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10000
        while (!condicao() && System.currentTimeMillis() < limite) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condicao())
    }

    private fun pendentes() = Gson().fromJson(File(filesDir, "fotos.cache").readText(), Array<Cache>::class.java)

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Idling after the click runs whatever the dialog listener posted to the main thread.
     */
    private fun responder(botao: Int) {
        dialogo().getButton(botao).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nomePedidoAteSerGuardadoEmMaiusculas() {
        // The neutral button closes the dialog without saving, so the second launch asks again.
        // "maria" is stored as "MARIA". The third launch finds a name and shows nothing, which
        // leaves exactly two dialogs shown.
        val activity = iniciar(null)
        assertEquals("Versão 1.0", activity.findViewById<TextView>(R.id.tv_version).text.toString())
        responder(DialogInterface.BUTTON_NEUTRAL)

        iniciar(null)
        assertEquals("Insira seu nome", shadowOf(dialogo()).title)
        dialogo().findViewById<EditText>(R.id.inputOperador).setText("maria")
        responder(DialogInterface.BUTTON_POSITIVE)
        assertEquals("MARIA", File(filesDir, "autoposto.cache").readText())

        iniciar(null)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun placaInvalidaNaoBuscaOVeiculo() {
        // "abc1d2" is one character shorter than the accepted "abc1d23" and is rejected before any
        // dialog appears.
        clicar(R.id.button, "abc1d2")
        assertEquals("Placa inválida.", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun placaValidaAbreACameraComPlacaEOperador() {
        // Even a 404 from the vehicle lookup leads to the camera. The path shows the plate
        // uppercased and the operator taken from the cache.
        server.enqueue(MockResponse().setResponseCode(404))
        server.start(8089)
        val activity = clicar(R.id.button, "abc1d23")
        esperar { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("/api/v1/autoposto/veiculo?placa=ABC1D23&operador=JOAO", server.takeRequest().path)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, intent.component!!.className)
        assertEquals("ABC1D23", intent.getStringExtra("placa"))
        assertEquals("JOAO", intent.getStringExtra("operador"))
    }

    @Test
    fun semConexaoAvisaENaoAbreACamera() {
        // No server is started here, so the request to port 8089 fails.
        val activity = clicar(R.id.button, "abc1d23")
        esperar { ShadowToast.getTextOfLatestToast() == "Verifique sua conexão com internet." }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun semFotosPendentesNadaEEnviado() {
        clicar(R.id.btnEnviarFotos)
        assertEquals("Não há fotos a serem enviadas", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enviaCadaFotoMesmoDepoisDeUmErro() {
        val fotos = listOf("a.jpg", "b.jpg").map { File(filesDir, it).apply { writeText(it) } }
        // The cache JSON is written by hand with the fields placa, data and filePath, one entry
        // per file.
        File(filesDir, "fotos.cache").writeText(
            fotos.joinToString(",", "[", "]") { """{"placa":"ABC1D23","data":"hoje","filePath":"$it"}""" })
        // Responses are served in order: the first upload gets 500 and the second succeeds.
        // Sending still completes, and only the failed photo stays pending.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"status":"success","message":"ok"}"""))
        server.start(8089)
        clicar(R.id.btnEnviarFotos)
        esperar { ShadowToast.getTextOfLatestToast() == "Envio de fotos concluído." }
        for (foto in fotos) {
            val request = server.takeRequest()
            assertEquals("/api/v1/autoposto/foto-upload?placa=ABC1D23&operador=JOAO", request.path)
            assertTrue(request.body.readUtf8().contains("name=\"foto\"; filename=\"${foto.name}\""))
        }
        assertEquals(listOf(fotos[0].path), pendentes().map { it.filePath })
        assertFalse(dialogo().isShowing)
    }

    /**
     * Each element answers one camera request: a bitmap as RESULT_OK, null as RESULT_CANCELED.
     * Checking every request proves the camera reopens after each saved photo.
     */
    private fun abrirCamera(resultados: List<Bitmap?>): CameraActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CameraActivity::class.java).putExtra("placa", "ABC1D23")
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        for (foto in resultados) {
            val pedido = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.action)
            val resultado = if (foto == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(pedido.intent, resultado, Intent().putExtra("data", foto))
        }
        return activity
    }

    @Test
    fun cadaFotoFicaNoCacheComSeuArquivo() {
        // Two results give two cache entries with non-empty files, and the activity keeps running
        // because the camera was requested again.
        val foto = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertFalse(abrirCamera(listOf(foto, foto)).isFinishing)
        val fotos = pendentes()
        assertEquals(listOf("ABC1D23", "ABC1D23"), fotos.map { it.placa })
        assertTrue(fotos.all { File(it.filePath).length() > 0 })
    }

    @Test
    fun cameraFechadaSemFotoFinaliza() {
        assertTrue(abrirCamera(listOf(null)).isFinishing)
    }
}
