package br.com.solbenor.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CostModelTest {
    /** R$ 1,00 per km: fuel 6,00 / 10 km/L + wear 0,40. */
    private val car = CarProfile(6.0, 10.0, 0.4, minNetPerKm = 1.0, minNetPerHour = 40.0)
    private fun judge(gross: Double, minutes: Int? = null) =
        CostModel.evaluate(Offer("99", gross, 2.0, 8.0, minutes), car).decision

    @Test fun judgesPickupAndTripAgainstThePerKmFloorAndItsMaybeMargin() {
        assertEquals(Decision.VALE, judge(20.0))
        assertEquals(Decision.TALVEZ, judge(18.5))
        assertEquals(Decision.RECUSA, judge(17.9))
    }

    @Test fun appliesThePerHourFloorOnlyWhenTheOfferShowsMinutes() {
        assertEquals(Decision.TALVEZ, judge(20.0, minutes = 20))
        assertEquals(Decision.VALE, judge(20.0, minutes = 15))
        assertEquals(Decision.VALE, judge(20.0, minutes = 0))
    }

    @Test fun speaksMoneyInReaisAndCentavosAndShowsItWithGrouping() {
        fun say(gross: Double) = Offer("99", gross, 2.0, 8.0, null)
            .let { CostModel.speech(it, CostModel.evaluate(it, car)) }
        assertEquals("Vale. 99. 1 reais por quilômetro, lucro de 10 reais.", say(20.0))
        assertEquals("Talvez. 99. 86 centavos por quilômetro, lucro de 8 e 60.", say(18.6))
        assertEquals("Não vale. 99. menos 50 centavos por quilômetro, lucro de menos 5 reais.", say(5.0))
        assertEquals("R$ 1.234,50", CostModel.money(1234.5))
    }
}
