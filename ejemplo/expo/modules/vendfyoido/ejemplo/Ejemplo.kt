// Starts the example host: the model server's stand-in on 127.0.0.1 (port: -Dpuerto), then the host under
// Robolectric, fed one line at a time from standard input. See the README.
package expo.modules.vendfyoido.ejemplo

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servidor.ServidorModelos
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The Robolectric runner supplies the Android application that Anfitrion needs; main runs this
 * class through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
  @Test
  fun correr() {
    val anfitrion = Anfitrion(System.getProperty("microfono")?.let(::File))
    val lineas = LinkedBlockingQueue<String>()
    // Standard input is read on a daemon thread, so the loop below can keep calling atender every
    // 50 ms while no line has arrived. FIN is queued once input ends.
    thread(isDaemon = true) { generateSequence(::readLine).forEach(lineas::put); lineas.put(FIN) }
    while (true) {
      val linea = lineas.poll(50, TimeUnit.MILLISECONDS)
      // At end of input the host closes its module and services, and the test returns.
      if (linea == FIN) return anfitrion.cerrar()
      if (linea != null) anfitrion.llamar(linea) else anfitrion.atender()
    }
  }

  private companion object { const val FIN = "\u0000" }
}

fun main() {
  // Port 8780 unless -Dpuerto is given.
  val puerto = Integer.getInteger("puerto", 8780)
  // use keeps the server up only while the test runs and stops it even if the test throws. The
  // exit code is 0 on success and 1 otherwise.
  val r = ServidorModelos(File("target/modelos"), puerto).use { JUnitCore.runClasses(Ejemplo::class.java) }
  r.failures.forEach { println(it.trace) }
  exitProcess(if (r.wasSuccessful()) 0 else 1)
}
