// The example host: does the part of the app, of Android (Robolectric) and of the microphone that the
// module needs, and no more. It takes one call a line, as the app's JavaScript would make it, or one act
// of the person's; it prints each result, each event as JavaScript gets it and what Android shows.
package expo.modules.vendfyoido.ejemplo

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioRecord
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.sound.sampled.AudioSystem

/**
 * Needs Robolectric already running, since it takes the Application from RuntimeEnvironment, and
 * expo-module.config.json in the working directory. Each line goes to llamar, which always ends
 * with atender; events land both in eventos and in imprimir's output.
 */
class Anfitrion(microfono: File?, private val imprimir: (String) -> Unit = ::println) {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Every event body the module sends, in order. Tests poll it. A LinkedBlockingQueue, because
   * sendEvent may run on a thread other than the caller's.
   */
  val eventos = LinkedBlockingQueue<Map<String, Any>>()
  private val definicion: ModuleDefinition
  /**
   * One controller per service class name, kept across starts so a second start reaches the same
   * instance. It is dropped when the service stops itself or when cerrar runs.
   */
  private val servicios = HashMap<String, ServiceController<out Service>>()
  /**
   * The startId handed to startCommand; it counts 1, 2, 3… over all starts of all services.
   */
  private var arranques = 0
  /**
   * Notification id to printed text, as of the last atender; it is used to print only what
   * appeared or went away since then.
   */
  private var avisos = mapOf<Int, String>()
  /**
   * The wake lock printed last, compared by identity so each new lock is printed once.
   */
  private var candado: PowerManager.WakeLock? = null
  /**
   * Becomes true once the overlay-permission settings screen has been opened; "permitir" grants
   * nothing before that.
   */
  private var pantallaPermiso = false

  init {
    // La app: su actividad de inicio.
    val inicio = ComponentName(app, "shop.vendfy.app.MainActivity")
    // Registers MainActivity with ACTION_MAIN and CATEGORY_LAUNCHER, so a lookup of the package's
    // launcher activity resolves to it.
    shadowOf(app.packageManager).addActivityIfNotPresent(inicio)
    shadowOf(app.packageManager).addIntentFilterForActivity(inicio,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    if (microfono != null) {
      var ultimo: AudioRecord? = null
      var fuente: Microfono? = null
      // A different AudioRecord gets a fresh Microfono, so each recording hears the WAV from its
      // start, while reads on the same record keep going through it.
      ShadowAudioRecord.setSourceProvider { rec ->
        if (rec !== ultimo) { ultimo = rec; fuente = Microfono(microfono) }
        fuente
      }
    }
    // El módulo, como Expo lo crea desde expo-module.config.json, con el contexto de la app.
    val clase = JSONObject(File("expo-module.config.json").readText())
        .getJSONObject("android").getJSONArray("modules").getString(0)
    // The class must have a public no-argument constructor.
    val modulo = Class.forName(clase).getDeclaredConstructor().newInstance() as Module
    modulo.appContext = AppContext(app)
    // Set before definition() and OnCreate run, so events sent while the module is being created
    // are caught too.
    modulo.receptor = { nombre, e -> eventos += e; imprimir("$nombre: " + comoJs(e)) }
    definicion = modulo.definition()
    definicion.alCrear()
  }

  /**
   * Replaces the base64 "wav" value with its decoded size (a 44-byte header plus 2 bytes a
   * sample), so printing a recording stays short; other keys pass unchanged.
   */
  private fun comoJs(e: Map<String, Any>) = JSONObject(e.mapValues { (k, v) ->
    if (k == "wav") "<WAV de ${Base64.getDecoder().decode(v as String).size} bytes>" else v
  }).toString()

  fun llamar(linea: String) {
    val p = linea.trim().split(Regex("\\s+"))
    when (p[0]) {
      "encender" -> resultado(p[0], listOf(p[1], p[2].toDouble(), p.getOrNull(3)))
      "pausar" -> resultado(p[0], listOf(p[1].toBooleanStrict()))
      "apagar", "escuchando", "puedeMostrarEncima", "pedirMostrarEncima" -> resultado(p[0], emptyList())
      "tocar" -> tocar(linea.trim().substringAfter(' '))
      "apagarPantalla" -> shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
      "permitir" -> if (pantallaPermiso) ShadowSettings.setCanDrawOverlays(true).also { imprimir("permiso dado") }
      "esperar" -> esperar(p[1].toLong())
      "" -> {}
      else -> imprimir("no sé hacer «$linea»")
    }
    // Runs whatever Android work the call queued, so its effects are printed before the next line.
    atender()
  }

  private fun resultado(funcion: String, valores: List<Any?>) {
    // getValue throws for a name the module did not declare.
    val r = definicion.funciones.getValue(funcion)(valores)
    // Only Boolean results are shown; any other result prints as "listo".
    imprimir("$funcion -> ${if (r is Boolean) r else "listo"}")
  }

  /** La persona toca la acción de una notificación por su título. */
  private fun tocar(titulo: String) {
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    // Looks through the actions of every notification and takes the first whose title matches.
    // Sending its PendingIntent has effects that the following atender shows.
    val accion = nm.allNotifications.flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title == titulo }
    if (accion == null) imprimir("no hay «$titulo» que tocar") else accion.actionIntent.send()
  }

  fun esperar(ms: Long) {
    val fin = System.currentTimeMillis() + ms
    // Keeps the main looper running while background threads post work, polling every 20 ms of
    // wall-clock time.
    while (System.currentTimeMillis() < fin) { atender(); Thread.sleep(20) }
  }

  /** Lo que pasa cuando la app se cierra: Expo destruye el módulo y Android sus servicios. */
  fun cerrar() {
    // The module's OnDestroy runs before Android destroys the services, the same order the KDoc
    // gives.
    definicion.alDestruir()
    servicios.values.forEach { it.destroy() }
    servicios.clear()
  }

  /** Lo que Android hace con lo que se le pidió, e imprime lo que muestra. */
  @Suppress("UNCHECKED_CAST")
  fun atender() {
    // Runs the tasks posted to the main thread first, so the services, activities and
    // notifications they ask for are seen below.
    shadowOf(Looper.getMainLooper()).idle()
    val sa = shadowOf(app)
    while (true) {
      val i = sa.nextStartedService ?: break
      val clase = i.component!!.className
      val c = servicios.getOrPut(clase) {
        Robolectric.buildService(Class.forName(clase) as Class<Service>, i).create()
      }
      c.withIntent(i).startCommand(0, ++arranques)
      // stopSelf is checked only right after each startCommand. A stopped service is forgotten, so
      // a later start builds a new instance.
      if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); servicios.remove(clase); imprimir("servicio detenido") }
    }
    while (true) {
      val i = sa.nextStartedActivity ?: break
      imprimir("actividad: ${i.action} ${i.dataString ?: i.component?.flattenToShortString()}")
      // Opening this settings screen is what enables "permitir".
      if (i.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) pantallaPermiso = true
    }
    // For example, id to "«Vendfy te escucha» [Apagar]": the title followed by each action's title
    // in brackets.
    val ahora = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        .associate { it.id to "«${it.notification.extras.getCharSequence("android.title")}»" +
            it.notification.actions.orEmpty().joinToString("") { a -> " [${a.title}]" } }
    for ((id, n) in ahora) if (id !in avisos) imprimir("notificación: $n")
    for ((id, n) in avisos) if (id !in ahora) imprimir("notificación quitada: $n")
    avisos = ahora
    val w = ShadowPowerManager.getLatestWakeLock()
    if (w != null && w !== candado) { candado = w; imprimir("wake lock: ${shadowOf(w).tag}") }
  }

  /** El micrófono: oye un WAV a su paso; cuando se acaba, leer falla como con un micrófono desconectado. */
  private class Microfono(wav: File) : ShadowAudioRecord.AudioRecordSource {
    private val audio = AudioSystem.getAudioInputStream(wav)
    private var siguiente = System.nanoTime()

    override fun readInShortArray(b: ShortArray, desde: Int, n: Int, bloquea: Boolean): Int {
      // 62,500 ns is 10⁹ / 16,000. A read of 1,280 samples moves the deadline 80 ms. Because the
      // deadline accumulates, a late read sleeps 0 and the next ones catch up.
      siguiente += n * 62_500L // 1/16000 s por muestra
      Thread.sleep(maxOf(0L, (siguiente - System.nanoTime()) / 1_000_000L))
      val bytes = audio.readNBytes(n * 2)
      // Only an empty read ends the stream. A short final read still returns the samples it got.
      if (bytes.isEmpty()) return AudioRecord.ERROR_DEAD_OBJECT
      ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(b, desde, bytes.size / 2)
      return bytes.size / 2
    }
  }
}
