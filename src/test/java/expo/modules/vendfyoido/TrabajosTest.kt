/*
 * Each test drives a fresh Anfitrion with the same lines the app would send and checks both the
 * events, through hasta, and the host's printed lines, gathered in vistos. A ServidorModelos on
 * port 8781 serves the target folder for the whole class. BASE therefore reaches target/modelos,
 * and orden.wav can be read from disk or fetched over HTTP. After each test the host is closed.
 */
package expo.modules.vendfyoido

import expo.modules.vendfyoido.ejemplo.Anfitrion
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servidor.ServidorModelos
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Each job through the module as the example host joins it. */
@RunWith(RobolectricTestRunner::class)
class TrabajosTest {
  companion object {
    const val BASE = "http://127.0.0.1:8781/modelos/"
    const val WAV = "target/audio/orden.wav"
    private lateinit var servidor: ServidorModelos

    /**
     * Port 8781, not the 8780 that Ejemplo uses by default, so the example can run beside the
     * tests.
     */
    @JvmStatic @BeforeClass fun arrancar() { servidor = ServidorModelos(File("target"), 8781) }
    @JvmStatic @AfterClass fun parar() = servidor.close()
  }

  private val vistos = CopyOnWriteArrayList<String>() // the host prints from the service's thread too
  /**
   * The WAV plays as the microphone whenever encender is given no source.
   */
  private val a = Anfitrion(File(WAV), vistos::add)

  @After
  fun cerrar() = a.cerrar()

  /** Waits for the first event holding every pair; the ones before it are dropped. */
  private fun Anfitrion.hasta(vararg par: Pair<String, Any>, ms: Long = 20_000): Map<String, Any>? {
    val fin = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < fin) {
      // Polling with a timeout, and calling atender between polls, lets services start and their
      // work reach the queue. The result is null when ms run out.
      val e = eventos.poll(20, TimeUnit.MILLISECONDS)
      if (e != null && par.all { (k, v) -> e[k] == v }) return e
      atender()
    }
    return null
  }

  @Test
  fun oyeLaPalabraYCaptaElComando() {
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "escuchando"))
    assertTrue("notificación: «Vendfy te escucha» [Apagar]" in vistos)
    // Downloaded models are kept under the app's files directory, in oido.
    assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "oido/oye_vendfy.onnx").isFile)
    assertTrue(a.hasta("tipo" to "palabra")!!["p"] as Double >= 0.5)
    val comando = a.hasta("tipo" to "comando")!!
    assertEquals(true, comando["hablo"])
    // After the 2 s before the wake word, the command is voice.
    val wav = Base64.getDecoder().decode(comando["wav"] as String)
    // Skips the 44-byte header plus 25 steps × 1,280 samples × 2 bytes = 64,000 bytes.
    val despues = ByteBuffer.wrap(wav, 44 + 25 * 2560, wav.size - 44 - 25 * 2560).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    assertTrue(rms(ShortArray(despues.remaining()).also { despues.get(it) }) > 0.01f)
    // Lets the notification posted after the command be printed.
    a.atender()
    assertTrue("notificación: «Te escucho»" in vistos)
  }

  @Test
  fun apagarDetieneYSePuedeVolverAEncender() {
    a.llamar("escuchando")
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "escuchando"))
    a.llamar("escuchando")
    a.llamar("apagar")
    a.llamar("escuchando")
    // Before encender, after it, and after apagar.
    assertEquals(listOf("escuchando -> false", "escuchando -> true", "escuchando -> false"), vistos.filter { it.startsWith("escuchando ->") })
    assertTrue("servicio detenido" in vistos && "notificación quitada: «Vendfy te escucha» [Apagar]" in vistos)
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "escuchando"))
  }

  @Test
  fun apagarDesdeLaNotificacion() {
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "escuchando"))
    a.llamar("tocar Apagar")
    // The stop must be reported within 2 s of the tap.
    assertNotNull(a.hasta("estado" to "apagado", "afuera" to true, ms = 2000))
    assertTrue("servicio detenido" in vistos && "notificación quitada: «Vendfy te escucha» [Apagar]" in vistos)
  }

  @Test
  fun pausadoNoDisparaYOtraConfiguracionRearma() {
    a.llamar("pausar true")
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "escuchando"))
    a.llamar("encender $BASE 0.5 $WAV") // the same: it does not restart
    assertNull(a.hasta("tipo" to "palabra", ms = 5000))
    a.llamar("pausar false")
    // A different threshold is a new configuration, so listening starts again. That is why
    // "escuchando" is printed twice and not three times.
    a.llamar("encender $BASE 0.4 $WAV")
    assertNotNull(a.hasta("tipo" to "palabra"))
    assertEquals(2, vistos.count { "\"escuchando\"" in it })
  }

  @Test
  fun conPermisoTraeLaAppYPrendeLaPantalla() {
    // pedirMostrarEncima opens the settings screen, which lets permitir grant the permission. The
    // screen is turned off before the wake word.
    for (l in listOf("puedeMostrarEncima", "pedirMostrarEncima", "permitir", "puedeMostrarEncima", "apagarPantalla")) a.llamar(l)
    assertEquals(listOf("puedeMostrarEncima -> false", "pedirMostrarEncima -> listo",
        "actividad: android.settings.action.MANAGE_OVERLAY_PERMISSION package:shop.vendfy.app",
        "permiso dado", "puedeMostrarEncima -> true"), vistos)
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("tipo" to "palabra"))
    a.atender()
    // With the permission given, the wake word brings MainActivity forward and takes the wake
    // lock, and no "Te escucho" notification appears.
    assertTrue("actividad: android.intent.action.MAIN shop.vendfy.app/.MainActivity" in vistos)
    assertTrue("wake lock: vendfy:oido" in vistos)
    assertFalse("notificación: «Te escucho»" in vistos)
  }

  @Test
  fun sinServidorSigueConLosModelosGuardados() {
    // Nothing listens on 8799, so with no saved models the first download fails.
    a.llamar("encender http://127.0.0.1:8799/ 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "error", "detalle" to "No se pudo bajar melspectrogram.onnx"))
    a.llamar("encender $BASE 0.5 $WAV")
    assertNotNull(a.hasta("estado" to "escuchando"))
    a.llamar("apagar")
    a.llamar("encender http://127.0.0.1:8799/ 0.5 $WAV")
    // The models saved by the previous encender let it listen with the server down.
    assertNotNull(a.hasta("estado" to "escuchando"))
  }

  @Test
  fun archivoPorHttp() {
    a.llamar("encender $BASE 0.5 http://127.0.0.1:8781/audio/orden.wav")
    assertNotNull(a.hasta("tipo" to "palabra"))
  }

  @Test
  fun microfonoOyeYAvisaSiSeCorta() {
    // With no source, the module records from AudioRecord, which reads the WAV. When the WAV ends,
    // the read fails and the module reports the cut.
    a.llamar("encender $BASE 0.5")
    assertNotNull(a.hasta("tipo" to "palabra"))
    assertEquals(true, a.hasta("tipo" to "comando")!!["hablo"])
    assertNotNull(a.hasta("estado" to "error", "detalle" to "Se cortó el micrófono"))
  }
}
