package expo.modules.vendfyoido

import kotlin.math.max

/**
 * Recorta el comando: cuenta como voz lo que queda ENCIMA del piso de
 * ruido que se le pasa (tres veces el piso, con un mínimo de 0.004).
 */
class Comando(piso: Float) {
    /**
     * Example: a floor of 0.001 gives 0.003, which rises to the 0.004 minimum; a floor of 0.002
     * gives 0.006.
     */
    private val umbral = max(piso * 3f, 0.004f)

    private val pasos = ArrayList<ShortArray>()
    private var conVoz = 0 // pasos con voz de verdad
    private var silencio = 0

    /** true = el comando se terminó. */
    fun empujar(paso: ShortArray): Boolean {
        pasos += paso
        if (rms(paso) >= umbral) {
            conVoz++
            silencio = 0
        } else {
            silencio++
        }
        // tope duro
        if (pasos.size >= 125) return true // ~10 s
        // todavía no habló: le damos un rato largo para empezar
        if (conVoz < 4) return pasos.size >= 75 // ~6 s para empezar
        // cortó: ≈1 s de silencio
        return silencio >= 13
    }

    /**
     * The 4 voiced steps need not be consecutive.
     */
    val hablo get() = conVoz >= 4

    fun audio(): List<ShortArray> {
        if (!hablo) return emptyList()
        // se descuenta el silencio final, dejando una colita de 4 pasos
        val sobrante = (silencio - 4).coerceAtLeast(0)
        // Example: silencio of 13 drops the last 9 steps and keeps 4 of silence.
        return pasos.subList(0, pasos.size - sobrante)
    }
}
