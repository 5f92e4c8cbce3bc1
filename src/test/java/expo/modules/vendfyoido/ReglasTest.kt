/*
 * Drives the pure classes directly with made-up 1,280-sample steps (80 ms at 16 kHz) and checks
 * the numbers that TrabajosTest only sees through events. Disparador's streak and rest, Comando's
 * end conditions, PisoDeRuido's percentile and aWav/FuenteArchivo's round trip need nothing else.
 * The Detector test also needs the model files under target/modelos and target/audio/orden.wav.
 */
package expo.modules.vendfyoido

import ai.onnxruntime.OrtEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The rules the jobs rest on, through the first commit's classes. */
class ReglasTest {
  /**
   * 3000 / 32768 ≈ 0.0916.
   */
  private val voz = ShortArray(1280) { 3000 } // rms ≈ 0.09
  private val silencio = ShortArray(1280)

  @Test
  fun disparadorPideDosPasosSeguidosYDescansa() {
    val d = Disparador(0.5f)
    // A null (warming up) or a low score breaks the streak; the threshold itself counts.
    assertEquals(listOf(false, false, false, false, false, true),
        listOf(0.9f, null, 0.9f, 0.3f, 0.5f, 0.5f).map(d::empujar))
    // After firing, the next 25 steps never fire, even at 0.9.
    assertTrue((1..25).none { d.empujar(0.9f) })
    assertEquals(listOf(false, true), listOf(0.9f, 0.9f).map(d::empujar))
    d.reiniciar()
    // reiniciar also ends the rest: the call right after firing can fire again after two steps.
    assertEquals(listOf(false, true), listOf(0.9f, 0.9f).map(d::empujar))
  }

  /**
   * The 1-based step at which empujar first returns true, or 0 if it never does.
   */
  private fun pasosHastaTerminar(c: Comando, pasos: List<ShortArray>) = pasos.indexOfFirst(c::empujar) + 1

  @Test
  fun comandoTerminaEnSilencioOEnSusTopes() {
    val habla = Comando(0.001f)
    // With floor 0.001, voice needs 0.003, which 0.09 exceeds. The result means 4 voice steps and
    // then 13 silent steps (≈1.04 s) end it.
    assertEquals(17, pasosHastaTerminar(habla, List(4) { voz } + List(20) { silencio }))
    assertTrue(habla.hablo)
    assertEquals(8, habla.audio().size) // the silent tail keeps 4 steps
    // Under three times the floor is not voice: nobody spoke, it ends at 6 s with no audio.
    val calla = Comando(0.05f)
    // 3 × 0.05 = 0.15 is above 0.0916, so no step counts as voice.
    assertEquals(75, pasosHastaTerminar(calla, List(200) { voz }))
    assertTrue(!calla.hablo && calla.audio().isEmpty())
    val sigue = Comando(0f)
    // Floor 0 makes every step voice, so no silence ever ends it. It stops at the 125-step cap (10
    // s) and keeps all 125 steps.
    assertEquals(125, pasosHastaTerminar(sigue, List(200) { voz }))
    assertEquals(125, sigue.audio().size)
  }

  @Test
  fun pisoDeRuidoEsElPercentil20DeSuVentana() {
    val p = PisoDeRuido(10)
    // With an empty window, valor() gives 0.002.
    assertEquals(0.002f, p.valor())
    (1..10).forEach { p.empujar(it.toFloat()) }
    // It takes index 2 of the sorted window of 10: 1..10 gives 3. After 11..15 the window holds
    // 6..15, which gives 8.
    assertEquals(3f, p.valor())
    (11..15).forEach { p.empujar(it.toFloat()) }
    assertEquals(8f, p.valor())
  }

  @Test
  fun aWavSeLeeDeVueltaEnPasos() {
    val wav = aWav(listOf(ShortArray(1000) { it.toShort() }, ShortArray(500) { (-it).toShort() }))
    val cabecera = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    // Two chunks of 1,000 and 500 samples give data of 1,500 × 2 = 3,000 bytes, a RIFF size of 36
    // + 3,000, a rate of 16,000 and a byte rate of 32,000.
    assertEquals(listOf(3036, 16000, 32000, 3000), listOf(4, 24, 28, 40).map(cabecera::getInt))
    // A chunk before "data" is skipped.
    val conLista = wav.copyOf(36) + "LIST".toByteArray() + byteArrayOf(4, 0, 0, 0, 1, 2, 3, 4) + wav.copyOfRange(36, wav.size)
    val f = File.createTempFile("oido", ".wav").apply { writeBytes(conLista); deleteOnExit() }
    val fuente = FuenteArchivo(f.path)
    val primero = fuente.leer()
    // The first 1,280 samples are all 1,000 of the first chunk followed by 0..-279 of the second.
    assertEquals(listOf<Short>(0, 999, 0, -1, -279), listOf(0, 999, 1000, 1001, 1279).map { primero[it] })
    val ultimo = fuente.leer()
    // The last 220 samples (-280..-499) are padded with zeros up to 1,280.
    assertEquals(listOf<Short>(-280, -499, 0, 0), listOf(0, 219, 220, 1279).map { ultimo[it] })
    assertArrayEquals(silencio, fuente.leer())
  }

  @Test
  fun detectorCalientaYOyeHeyJarvis() {
    fun modelo(n: String) = File("target/modelos/$n").readBytes()
    Detector(OrtEnvironment.getEnvironment(), modelo("melspectrogram.onnx"), modelo("embedding_model.onnx"),
        modelo("oye_vendfy.onnx")).use { d ->
      val callado = (1..30).map { d.procesar(FloatArray(1280)) }
      // 15 warm-up steps give null; after that, silence scores under 0.1.
      assertTrue(callado.take(15).all { it == null } && callado.drop(15).all { it != null && it < 0.1f })
      d.reiniciar()
      val f = FuenteArchivo("target/audio/orden.wav")
      // 50 steps of 80 ms read 4 s of the recording.
      val oido = (1..50).map { d.procesar(f.leer().map { it.toFloat() }.toFloatArray()) }
      assertTrue(oido.take(15).all { it == null } && oido.drop(15).maxOf { it!! } > 0.5f)
    }
  }
}
