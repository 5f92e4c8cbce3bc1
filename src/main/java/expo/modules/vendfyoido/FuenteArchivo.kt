package expo.modules.vendfyoido

import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lee un WAV y lo entrega en pasos de 1280 samples.
 */
class FuenteArchivo @Throws(IOException::class) constructor(origen: String) : Fuente {
    private var i = 0

    // Se guarda la hora de CUÁNDO DEBIÓ tocar, no se duerme un fijo: así cada
    // toque espera lo que sobra de los 80 ms, y el de adelante alcanza el
    // paso.
    private var siguiente = System.nanoTime()

    private val muestras: ShortArray

    init {
        // Anything starting with "http" is downloaded whole. Anything else is read as a local
        // path.
        val bytes = if (origen.startsWith("http")) {
            URL(origen).openStream().use { it.readBytes() }
        } else File(origen).readBytes()
        // brinca los chunks hasta que se topa con "data"
        var p = 12
        // Starts past the 12-byte RIFF header. Each chunk is a 4-byte id plus a 4-byte
        // little-endian size.
        while (p + 8 <= bytes.size && String(bytes, p, 4) != "data") {
            p += 8 + ByteBuffer.wrap(bytes, p + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        }
        val b = ByteBuffer.wrap(bytes, p + 8, bytes.size - p - 8).order(ByteOrder.LITTLE_ENDIAN)
        val sb = b.asShortBuffer()
        muestras = ShortArray(sb.remaining()).also { sb.get(it) }
    }

    @Throws(InterruptedException::class)
    override fun leer(): ShortArray {
        // The deadline advances 80 ms per call, so a late call shortens the next sleep.
        siguiente += 80_000_000L
        val ms = (siguiente - System.nanoTime()) / 1_000_000L
        if (ms > 0) Thread.sleep(ms) // ≈80 ms por paso: tiempo real TAMBIÉN aquí
        val out = ShortArray(Detector.PASO) // el resto del último paso queda en 0 (silencio), como el micrófono
        // Past the end, n is 0 and every further step is silence.
        val n = minOf(Detector.PASO, maxOf(0, muestras.size - i))
        if (n > 0) System.arraycopy(muestras, i, out, 0, n)
        i += Detector.PASO
        return out
    }

    override fun cerrar() {}
}
