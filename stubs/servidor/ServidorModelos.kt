// Stand-in for the model server (`base` of encender), which can't be had: a static HTTP server on
// 127.0.0.1 serving the files of one folder (stubs/preparar.sh lays out the models' one).
package servidor

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ServidorModelos(carpeta: File, puerto: Int) : AutoCloseable {
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
    createContext("/") { t ->
      val f = File(carpeta, t.requestURI.path)
      if (f.isFile) {
        t.sendResponseHeaders(200, f.length())
        t.responseBody.use { f.inputStream().use { i -> i.copyTo(it) } }
      } else {
        t.sendResponseHeaders(404, -1)
      }
      t.close()
    }
    start()
  }

  override fun close() = http.stop(0)
}
