/*
 * Exposes to JavaScript functions that start and stop OidoService, set its shared pause flag, read
 * its listening flag, and check or request the overlay permission. Service events are forwarded to
 * JavaScript as "evento" only while the module's callback is installed.
 */
package expo.modules.vendfyoido

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.ContextCompat

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VendfyOidoModule : Module() {
  /**
   * Fails with IllegalStateException when there is no React context, so every function that uses
   * it throws.
   */
  private val contexto get() = appContext.reactContext ?: throw IllegalStateException("Sin contexto")

  override fun definition() = ModuleDefinition {
    Name("VendfyOido")
    Events("evento")

    OnCreate {
      // Sets the service's shared callback, and OnDestroy clears it so no events reach a destroyed
      // module.
      OidoService.oyente = { evento -> sendEvent("evento", evento) }
    }

    OnDestroy {
      OidoService.oyente = null
    }

    Function("encender") { base: String, umbral: Double, archivo: String? ->
      val intento = Intent(contexto, OidoService::class.java)
        .putExtra(OidoService.EXTRA_BASE, base)
        .putExtra(OidoService.EXTRA_UMBRAL, umbral.toFloat())
      // When archivo is null, the extra is left out entirely.
      if (archivo != null) intento.putExtra(OidoService.EXTRA_ARCHIVO, archivo)
      ContextCompat.startForegroundService(contexto, intento)
    }

    Function("apagar") {
      // Shutdown is sent as an action on a start intent, not through stopService.
      contexto.startService(Intent(contexto, OidoService::class.java).setAction(OidoService.ACCION_APAGAR))
    }

    Function("pausar") { valor: Boolean ->
      OidoService.pausado = valor
    }

    Function("escuchando") {
      OidoService.escuchando
    }

    Function("puedeMostrarEncima") {
      Settings.canDrawOverlays(contexto)
    }

    Function("pedirMostrarEncima") {
      // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
      contexto.startActivity(
        Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:${contexto.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }
  }
}
