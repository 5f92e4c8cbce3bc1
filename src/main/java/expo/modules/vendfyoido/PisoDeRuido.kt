package expo.modules.vendfyoido

/**
 * Guarda los últimos niveles de volumen para estimar el ruido de fondo.
 */
class PisoDeRuido(private val largo: Int = 50) {
  private val valores = ArrayDeque<Float>()

  fun empujar(e: Float) {
    valores.addLast(e); if (valores.size > largo) valores.removeFirst()
  }

  /** El percentil 20 de los últimos valores: la base del fondo. */
  fun valor(): Float =
      if (valores.isEmpty()) 0.002f else valores.sorted()[(valores.size * 0.2).toInt()]
}
