/*
 * Records the microphone at 16 kHz, mono, 16-bit, and hands out one block of Detector.PASO samples
 * per leer call. Recording starts when the object is built, and cerrar stops it and frees it.
 */
package expo.modules.vendfyoido

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

class FuenteMicrofono : Fuente {
    // VOICE_RECOGNITION: la fuente pensada para reconocimiento de voz,
    // sin los filtros de llamada de MIC.
    private val rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT), 5120),
    ).apply { try { startRecording() } catch (e: Exception) { release(); throw e } }

    override fun leer(): ShortArray? {
        val buf = ShortArray(Detector.PASO) // 80 ms a 16 kHz
        var got = 0
        // read may return fewer samples than asked, so this loops until the block is full. Any
        // negative count from read ends the call with null.
        while (got < buf.size) {
            val n = rec.read(buf, got, buf.size - got)
            if (n < 0) return null
            got += n
        }
        return buf
    }

    override fun cerrar() { try { rec.stop() } catch (e: Exception) {}; rec.release() }
}
