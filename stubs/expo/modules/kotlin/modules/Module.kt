// Stand-in for Expo's module runtime, which can't be built here: only what VendfyOidoModule calls.
// It keeps what the definition declares, so that a host can run OnCreate and call a function by its
// name with the values JavaScript would pass; sendEvent hands each event to `receptor`.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext
  /** Set by the host: receives (name, body) of each event. */
  var receptor: ((String, Map<String, Any>) -> Unit)? = null

  abstract fun definition(): ModuleDefinition

  /**
   * Expo sends the event to JavaScript; this stub only hands it to receptor, and drops it while
   * receptor is null.
   */
  fun sendEvent(nombre: String, cuerpo: Map<String, Any>) {
    receptor?.invoke(nombre, cuerpo)
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(bloque: ModuleDefinition.() -> Unit) {
  var nombre = ""
  val eventos = ArrayList<String>()
  var alCrear: () -> Unit = {}
  var alDestruir: () -> Unit = {}
  val funciones = LinkedHashMap<String, (List<Any?>) -> Any?>()

  init { bloque() }

  fun Name(n: String) { nombre = n }
  fun Events(vararg e: String) { eventos += e }
  fun OnCreate(b: () -> Unit) { alCrear = b }
  fun OnDestroy(b: () -> Unit) { alDestruir = b }

  fun <R> Function(n: String, b: () -> R) { funciones[n] = { b() } }
  fun <P0, R> ModuleDefinition.Function(n: String, b: (P0) -> R) { funciones[n] = { a -> b(a[0] as P0) } }
  fun <P0, P1, P2, R> ModuleDefinition.Function(n: String, b: (P0, P1, P2) -> R) {
    funciones[n] = { a -> b(a[0] as P0, a[1] as P1, a.getOrNull(2) as P2) }
  }
}
