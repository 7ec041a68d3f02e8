package br.com.solbenor.core

/**
 * Uma oferta de corrida. [minutes] é opcional:
 * sem ele o juízo cai só no por-km.
 */
data class Offer(
    val app: String,
    val gross: Double,
    val pickupKm: Double,
    val tripKm: Double,
    val minutes: Int?
)
