package expo.modules.vendfyoido

/** Una fuente de PASO muestras int16 a 16 kHz, o null si falla la lectura. */
interface Fuente {
    /**
     * May block while waiting and throw InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun leer(): ShortArray?

    fun cerrar()
}
