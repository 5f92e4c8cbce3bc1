package expo.modules.vendfyoido

/**
 * Decide el disparo con el score CRUDO de cada paso, sin promediar:
 * hacen falta `paciencia` pasos seguidos sobre el umbral, y tras
 * disparar se ignoran `descansoPasos` pasos.
 */
class Disparador(
    var umbral: Float,
    private val paciencia: Int = 2, // pasos seguidos (un saltillo no dispara)
    private val descansoPasos: Int = 25, // ≈2 s de sordera tras disparar
) {
    private var seguidos = 0
    private var descanso = 0

    fun empujar(p: Float?): Boolean {
        // During the rest period even a high score only counts down and clears the streak.
        if (descanso > 0) { descanso--; seguidos = 0; return false }
        // A null score, while the detector warms up, counts as below the threshold.
        if (p == null || p < umbral) { seguidos = 0; return false } // silencio: la guardia baja sola
        seguidos++
        if (seguidos < paciencia) return false // un saltillo de una vez no dispara
        // After firing, a fresh streak of paciencia steps is needed once the rest ends.
        seguidos = 0
        descanso = descansoPasos
        return true
    }

    fun reiniciar() { seguidos = 0; descanso = 0 }
}
