package br.com.solbenor.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Custo do trecho e juizo custo-consciente.
 * Calcula o custo real do percurso completo (ate o embarque + a viagem) e classifica
 * a oferta pelo lucro liquido/por-km e, quando houver, liquido/por-hora.
 */
object CostModel {

    /** Margem pra sugerir "talvez" em vez de "nao vale". */
    const val MAYBE_FACTOR = 0.80

    /** Custo do carro por quilometro rodado. */
    fun costPerKm(c: CarProfile): Double =
        (c.fuelPricePerLiter / c.kmPerLiter.coerceAtLeast(0.1)) + c.wearPerKm

    /** Regua de decisao. Leva o tempo em conta quando a oferta traz os minutos. */
    fun evaluate(o: Offer, c: CarProfile): Verdict {
        // The floor of 0.1 km avoids dividing by zero; e.g. 2 km pickup + 8 km trip = 10 km
        // costed.
        val km = (o.pickupKm + o.tripKm).coerceAtLeast(0.1) // custo do percurso TODO, embarque + viagem
        val cost = km * costPerKm(c)
        val net = o.gross - cost
        val netPerKm = net / km

        // Zero or negative minutes are treated as unknown, leaving only the per-km rule.
        val hours = o.minutes?.takeIf { it > 0 }?.let { it / 60.0 }
        val netPerHour = hours?.let { net / it }

        // Se tem hora e meta por-hora, a oferta precisa passar nas DUAS reguas (por-km E por-hora).
        // O por-hora e exigencia extra, nunca um substituto. Se nao tem hora, segue so pelo por-km.
        val passesHour = c.minNetPerHour <= 0 || netPerHour == null || netPerHour >= c.minNetPerHour

        val decision = when {
            netPerKm >= c.minNetPerKm && passesHour -> Decision.VALE
            // TALVEZ also catches offers that pass per-km but fail per-hour; e.g. min 1.00/km
            // gives TALVEZ from 0.80/km.
            netPerKm >= c.minNetPerKm * MAYBE_FACTOR -> Decision.TALVEZ
            else -> Decision.RECUSA
        }
        return Verdict(decision, km, cost, net, netPerKm, netPerHour)
    }

    /** Frase curta pra ser falada. */
    fun speech(o: Offer, v: Verdict): String {
        val opener = when (v.decision) {
            Decision.VALE -> "Vale."
            Decision.TALVEZ -> "Talvez."
            Decision.RECUSA -> "Não vale."
        }
        return "$opener ${o.app}. ${spokenMoney(v.netPerKm)} por quilômetro, lucro de ${spokenMoney(v.net)}."
    }

    /** Formata R$ pra tela. */
    fun money(v: Double): String = "R$ " + "%,.2f".format(Locale("pt", "BR"), v)

    /** Formata R$ pra fala (sem simbolo e sem decimal). */
    private fun spokenMoney(v: Double): String {
        // E.g. 12.345 -> 1235 cents -> "12 e 35"; -0.5 -> "menos 50 centavos".
        val cents = (v * 100).roundToInt()
        val neg = cents < 0
        val absCents = abs(cents)
        val reais = absCents / 100
        val cent = absCents % 100
        val core = when {
            reais == 0 -> "$cent centavos"
            cent == 0 -> "$reais reais"
            else -> "$reais e $cent"
        }
        return (if (neg) "menos " else "") + core
    }
}
