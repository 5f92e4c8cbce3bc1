package expo.modules.vendfyoido

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.sqrt

/**
 * Motor de wake word: mel -> embeddings -> clasificador del MODELO.
 * La salida CRUDA del clasificador es la única fuente de verdad del
 * disparo; ningún promedio o comparador vive adentro.
 */
class Detector(
    private val env: OrtEnvironment,
    mel: ByteArray,
    embedding: ByteArray,
    clasificador: ByteArray,
) : AutoCloseable {
    companion object {
        const val PASO = 1280 // 80 ms a 16 kHz
        private const val CONTEXTO = 480 // el audio de contexto
        private const val CUADROS = 76  // la ventana que requiere el embedding
        private const val MAX_CUADROS = 970
    }

    private val sMel = env.createSession(mel, OrtSession.SessionOptions())
    private val sEmb = env.createSession(embedding, OrtSession.SessionOptions())
    private val sCls = env.createSession(clasificador, OrtSession.SessionOptions())

    private var crudo = FloatArray(0) // los 480 de contexto + el paso actual
    private val melFilas = ArrayList<FloatArray>() // arranca con 76 filas de 1.0
    private val embeddings = ArrayList<FloatArray>()

    init { reiniciar() }

    /** Estado limpio. */
    fun reiniciar() {
        crudo = FloatArray(0)
        melFilas.clear()
        repeat(CUADROS) { melFilas += FloatArray(32) { 1f } }
        embeddings.clear()
    }

    /** paso de 1280 muestras -> score crudo, o null si aún calienta. */
    fun procesar(paso: FloatArray): Float? {
        // --- audio -> cuadros mel (32 bins) ---
        val ventana = crudo + paso
        // Keeps at most 1760 samples, the last 480 of earlier audio plus this 1280-sample step. On
        // the first call it holds only the step.
        crudo = ventana.copyOfRange(maxOf(0, ventana.size - CONTEXTO - PASO), ventana.size)
        val mel = correr(sMel, crudo, longArrayOf(1, crudo.size.toLong()))
        var i = 0
        while (i + 32 <= mel.size) {
            // Each group of 32 values is one mel row, scaled as x/10 + 2. Leftover values short of
            // 32 are dropped.
            melFilas += FloatArray(32) { mel[i + it] / 10f + 2f }
            i += 32
        }
        // Caps history at 970 rows by dropping the oldest.
        while (melFilas.size > MAX_CUADROS) melFilas.removeAt(0)

        // --- últimos 76 cuadros -> un embedding de 96 dims ---
        val in76 = FloatArray(CUADROS * 32)
        // Never negative, because reiniciar seeds 76 placeholder rows.
        val base = melFilas.size - CUADROS
        for (f in 0 until CUADROS) melFilas[base + f].copyInto(in76, f * 32)
        // copyOf pads with zeros or truncates, so every embedding holds 96 values.
        embeddings += correr(sEmb, in76, longArrayOf(1, CUADROS.toLong(), 32, 1)).copyOf(96) // exactamente 96

        // --- últimos 16 embeddings -> score crudo ---
        if (embeddings.size > 120) embeddings.subList(0, embeddings.size - 120).clear()
        // The first 15 steps after a reset return null while embeddings accumulate.
        if (embeddings.size < 16) return null
        val in16 = FloatArray(16 * 96)
        val baseE = embeddings.size - 16
        for (f in 0 until 16) embeddings[baseE + f].copyInto(in16, f * 96)
        // Only the first output value is used as the score.
        return correr(sCls, in16, longArrayOf(1L, 16L, 96L))[0]
    }

    private fun correr(s: OrtSession, datos: FloatArray, forma: LongArray): FloatArray {
        // Input tensor and results are closed on every call.
        OnnxTensor.createTensor(env, FloatBuffer.wrap(datos), forma).use { x ->
            s.run(mapOf(s.inputNames.first() to x)).use { r ->
                val buf = (r[0] as OnnxTensor).floatBuffer
                return FloatArray(buf.remaining()).also { buf.get(it) }
            }
        }
    }

    override fun close() { sMel.close(); sEmb.close(); sCls.close() }
}

/** Nivel RMS del paso, normalizado a 0..1. */
fun rms(x: ShortArray): Float {
    var suma = 0.0
    for (s in x) {
        val v = s / 32768.0
        suma += v * v
    }
    // An empty array divides by 1 and yields 0. Full-scale samples of -32768 give 1.0.
    return sqrt(suma / maxOf(1, x.size)).toFloat()
}

/** Junta los trozos en un WAV PCM de 16 bits, mono, a 16 kHz. */
fun aWav(trozos: List<ShortArray>): ByteArray {
    var muestras = 0
    for (t in trozos) muestras += t.size
    val datos = muestras * 2
    val cabecera = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size counts the data plus the 36 header bytes after this field.
    cabecera.put("RIFF".toByteArray()).putInt(datos + 36).put("WAVE".toByteArray())
    // Byte rate is 32000 = 16000 samples × 2 bytes, and block align is 2.
    cabecera.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
        .putShort(2).putShort(16)
    cabecera.put("data".toByteArray()).putInt(datos)
    val out = ByteArrayOutputStream(datos + 44)
    out.write(cabecera.array())
    val cuerpo = ByteBuffer.allocate(datos).order(ByteOrder.LITTLE_ENDIAN)
    for (t in trozos) for (s in t) cuerpo.putShort(s)
    out.write(cuerpo.array())
    return out.toByteArray()
}
