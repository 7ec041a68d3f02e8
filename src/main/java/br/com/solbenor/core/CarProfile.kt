package br.com.solbenor.core

/**
 * Perfil do carro e limites do motorista.
 * minNetPerKm é o principal critério; minNetPerHour classifica pelo tempo do trecho
 * SE a oferta trouxer minutes; sem isso vale só o por-km.
 */
data class CarProfile(
    val fuelPricePerLiter: Double, // R$/L
    val kmPerLiter: Double,        // consumo real do carro
    val wearPerKm: Double,         // R$/km de manutenção+depreciação
    val minNetPerKm: Double,       // limiar por-km: só segue se liquido/km >= isso
    val minNetPerHour: Double = 0.0 // limiar por-hora (0 = ignorar); só vale se tiver minutes
)
