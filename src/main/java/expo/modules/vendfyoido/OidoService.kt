/*
 * Runs a foreground microphone service that downloads three ONNX models, passes each audio chunk
 * through Detector and Disparador, and on a trigger records a command with Comando. It emits that
 * command as a base64 WAV, prefixed by up to 25 chunks heard before the trigger. onStartCommand
 * starts or replaces a worker thread running bucle. The turno counter retires older threads: each
 * loop runs only while turno still equals the number it was given. Results and state changes go
 * out through the static oyente callback, and the companion flags are read and written across
 * threads.
 */
package expo.modules.vendfyoido

import ai.onnxruntime.OrtEnvironment
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Escucha la palabra clave «Oye Vendfy» en primer plano con modelos ONNX y devuelve el audio que siguió a la palabra, junto con
 * lo que se oyó justo antes.
 */
class OidoService : Service() {

  companion object {
    const val EXTRA_BASE = "base"
    const val EXTRA_UMBRAL = "umbral"
    const val EXTRA_ARCHIVO = "archivo"
    const val EXTRA_DESDE_NOTIFICACION = "desdeNotificacion"
    const val ACCION_APAGAR = "expo.modules.vendfyoido.APAGAR"
    private const val CANAL = "vendfy_oido"
    private const val NOTIF = 4242

    /**
     * Called from the worker thread; while it is null, emitir drops every event.
     */
    @Volatile var oyente: ((Map<String, Any>) -> Unit)? = null
    @Volatile var escuchando = false
    /**
     * While true, chunks are still analysed but triggers are ignored, and Disparador is not fed
     * because the check short-circuits.
     */
    @Volatile var pausado = false

    fun emitir(evento: Map<String, Any>) {
      oyente?.invoke(evento)
    }
  }

  private var hilo: Thread? = null
  /**
   * Each worker keeps the value it started with; incrementing turno makes that worker leave its
   * loop before reading the next chunk.
   */
  @Volatile private var turno = 0
  /**
   * The last configuration started, compared in onStartCommand to decide whether the thread must
   * be rearmed.
   */
  private var config: Triple<String, Float, String?>? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // APAGAR detiene la escucha y saca el servicio del primer plano.
    if (intent?.action == ACCION_APAGAR) {
      detener()
      config = null
      val desdeNotif = intent.getBooleanExtra(EXTRA_DESDE_NOTIFICACION, false)
      Log.i("VendfyOido", "apagar (desde la notificación: $desdeNotif, panel conectado: ${oyente != null})")
      // Al apagar desde la notificación se avisa al panel que se apagó desde afuera.
      if (desdeNotif) emitir(mapOf("tipo" to "estado", "estado" to "apagado", "afuera" to true))
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf(startId)
      return START_NOT_STICKY
    }

    // Missing extras fall back to defaults, so a start with no extras still listens with threshold
    // 0.5.
    val base = intent?.getStringExtra(EXTRA_BASE) ?: "https://modelos.example/oido/"
    val umbral = intent?.getFloatExtra(EXTRA_UMBRAL, 0.5f) ?: 0.5f
    val archivo = intent?.getStringExtra(EXTRA_ARCHIVO)
    // Triple compares all three values, so changing only the threshold also restarts the thread.
    val nueva = Triple(base, umbral, archivo)

    crearCanal()
    // Desde Android 10 se declara que el servicio en primer plano usa el micrófono.
    val notif = notificacion()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIF, notif)
    }

    // sólo rearma si es otra configuración; si ya está escuchando, no la reinicia.
    if (hilo == null || nueva != config) {
      detener()
      config = nueva
      // Example: with turno at 2, detener raises it to 3 and this gives 4; a thread still holding
      // 2 or 3 stops at its next check.
      val mio = ++turno
      hilo = Thread({ bucle(mio, nueva.first, nueva.second, nueva.third) }, "vendfy-oido").also { it.start() }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    detener()
    super.onDestroy()
  }

  private fun detener() {
    turno++
    hilo?.join(1500)
    hilo = null
    escuchando = false
  }

  /**
   * Loads the models, opens the source, then reads chunks until retired. Each chunk is either
   * appended to the command being captured or scanned for the keyword.
   */
  private fun bucle(mio: Int, base: String, umbral: Float, archivo: String?) {
    var fuente: Fuente? = null
    try {
      val env = OrtEnvironment.getEnvironment()
      Detector(
          env,
          modelo(base, "melspectrogram.onnx"),
          modelo(base, "embedding_model.onnx"),
          modelo(base, "oye_vendfy.onnx")).use { det ->

        val disp = Disparador(umbral)
        val ruido = PisoDeRuido()
        // Rolling window of the last 25 chunks, copied into pre at the trigger so speech just
        // before it is kept.
        val buffer = ArrayDeque<ShortArray>()
        var pre = listOf<ShortArray>()
        var capta: Comando? = null
        // Model downloads can take long, so a thread retired meanwhile exits here before opening
        // the microphone.
        if (turno != mio) return@use

        val f: Fuente = if (archivo != null) FuenteArchivo(archivo) else FuenteMicrofono()
        fuente = f
        escuchando = true
        emitir(mapOf("tipo" to "estado", "estado" to "escuchando"))

        while (turno == mio) {
          val r = f.leer()
          if (r == null) {
            // null: el micrófono se cortó
            emitir(mapOf("tipo" to "estado", "estado" to "error", "detalle" to "Se cortó el micrófono"))
            break
          }
          val c = capta
          if (c != null) {
            // A true return means the command is complete; pre plus the captured audio form the
            // WAV.
            if (c.empujar(r)) {
              val wav = aWav(pre + c.audio())
              emitir(mapOf("tipo" to "comando", "wav" to Base64.encodeToString(wav, Base64.NO_WRAP), "hablo" to c.hablo))
              // Clearing the buffer and resetting both detectors keeps the command's own audio
              // from triggering or prefixing the next phrase.
              pre = emptyList(); buffer.clear(); det.reiniciar(); disp.reiniciar(); capta = null
            }
          } else {
            // The noise floor is fed only between commands, so the user's speech does not raise
            // it.
            ruido.empujar(rms(r))
            buffer.addLast(r); if (buffer.size > 25) buffer.removeFirst()
            val s = det.procesar(r.map { it.toFloat() }.toFloatArray())
            if (!pausado && disp.empujar(s)) {
              pre = buffer.toList()
              capta = Comando(ruido.valor())
              // Prende la pantalla y trae Vendfy al frente.
              despertar(); alFrente()
              emitir(mapOf("tipo" to "palabra", "p" to (s ?: 0f).toDouble()))
            }
          }
        }
      }
    } catch (e: Exception) {
      // Errors from a retired thread are not reported, so they cannot reach the panel after a
      // replacement has started.
      if (turno == mio) emitir(mapOf("tipo" to "estado", "estado" to "error", "detalle" to (e.message ?: e.toString())))
    } finally {
      fuente?.cerrar()
      // A retired thread leaves escuchando alone so it cannot clear the flag of the thread that
      // replaced it.
      if (turno == mio) escuchando = false
    }
  }

  /** Prende la pantalla por un momento cuando está apagada. */
  @Suppress("DEPRECATION")
  private fun despertar() {
    val pm = getSystemService(POWER_SERVICE) as PowerManager
    // Nothing to do when the screen is already on.
    if (pm.isInteractive) return
    // The lock is never released explicitly; the 10-second timeout on acquire ends it.
    pm.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "vendfy:oido")
        .acquire(10_000L)
  }

  /**
   * Lleva Vendfy al frente cuando se lo nombran. Antes de Android 10 abre la actividad sin más; desde ahí, sólo con permiso para
   * mostrarse encima. Si no puede o falla, lo anuncia en la barra de estado.
   */
  private fun alFrente() {
    // Without a launch intent there is nothing to open, so no status-bar notice is shown either.
    val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this)) {
      try {
        startActivity(intent)
        return
      } catch (e: Exception) {
      }
    }
    // Request code 1 keeps this PendingIntent separate from the code-0 one in notificacion.
    val open = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val n = NotificationCompat.Builder(this, CANAL)
        .setSmallIcon(applicationInfo.icon)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentTitle("Te escucho")
        .setContentText("Toca para ver a Vendfy")
        .setContentIntent(open)
        .setAutoCancel(true)
        .build()
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF + 1, n)
  }

  /**
   * Downloads a fresh copy on every call and caches it under filesDir/oido. Any failure, including
   * a non-200 response, falls back to the cached copy and throws only if there is none.
   */
  private fun modelo(base: String, nombre: String): ByteArray {
    val guardado = File(filesDir, "oido/$nombre").apply { parentFile?.mkdirs() }
    return try {
      val c = (URL("$base$nombre").openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 20_000
      }
      if (c.responseCode == 200) { val b = c.inputStream.use { it.readBytes() }; guardado.writeBytes(b); b } else
        throw IllegalStateException("caído")
    } catch (e: Exception) {
      if (guardado.exists()) guardado.readBytes() else throw IllegalStateException("No se pudo bajar $nombre")
    }
  }

  private fun crearCanal() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      // Creates the channel only once; later starts reuse it.
      if (nm.getNotificationChannel(CANAL) == null)
        nm.createNotificationChannel(NotificationChannel(CANAL, "Manos libres", NotificationManager.IMPORTANCE_LOW).apply {
          description = "Vendfy escucha «Oye Vendfy»"
        })
    }
  }

  private fun notificacion(): Notification {
    val open = PendingIntent.getActivity(
        this, 0, packageManager.getLaunchIntentForPackage(packageName),
        PendingIntent.FLAG_IMMUTABLE)
    // Apagar desde la notificación, sin abrir la app.
    val apagar = PendingIntent.getService(
        this, 3, Intent(this, OidoService::class.java).setAction(ACCION_APAGAR)
            .putExtra(EXTRA_DESDE_NOTIFICACION, true),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // Ongoing, so the user cannot swipe it away while listening; its Apagar action sends
    // ACCION_APAGAR with the notification flag set.
    return NotificationCompat.Builder(this, CANAL)
        .setSmallIcon(applicationInfo.icon)
        .setContentTitle("Vendfy te escucha")
        .setContentText("Di «Oye Vendfy» y lo que necesites")
        .setContentIntent(open)
        .setOngoing(true)
        .addAction(0, "Apagar", apagar)
        .build()
  }

  /**
   * Binding is not supported; the service is driven only by start intents.
   */
  override fun onBind(intent: Intent?): IBinder? = null
}
