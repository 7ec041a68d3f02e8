package br.com.solbenor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OfferParserTest {
    private fun parse(vararg texts: String) = OfferParser.parse("99", texts.toList())!!

    @Test fun readsGroupedAndBareMoneyAndTakesTheLargestFigure() {
        assertEquals(1234.5, parse("R$ 1.234,50", "3 km").gross, 1e-9)
        assertEquals(1234.5, parse("R$ 1234,50", "3 km").gross, 1e-9)
        assertEquals(22.5, parse("R$ 22.50", "3 km").gross, 1e-9)
        assertEquals(18.4, parse("Pedágio R$ 2,00", "R$18,40", "3 km").gross, 1e-9)
    }

    @Test fun readsMetresAsKilometresWithPickupFirstAndTripLast() {
        val o = parse("R$ 10,00", "400 m", "5,2 km")
        assertEquals(0.4, o.pickupKm, 1e-9)
        assertEquals(5.2, o.tripKm, 1e-9)
        val single = parse("R$ 10,00", "5.2 KM")
        assertEquals(0.0, single.pickupKm, 1e-9)
        assertEquals(5.2, single.tripKm, 1e-9)
    }

    @Test fun sumsMinutesAndHoursWithoutTakingMinutesForMetres() {
        val o = parse("R$ 40,00", "12 km", "1 h 20 min")
        assertEquals(80, o.minutes)
        assertEquals(12.0, o.tripKm, 1e-9)
        assertEquals(0.0, o.pickupKm, 1e-9)
        assertNull(parse("R$ 40,00", "12 km").minutes)
    }

    @Test fun givesNullWithoutAFareOrADistance() {
        assertNull(OfferParser.parse("99", listOf("12 km", "20 min")))
        assertNull(OfferParser.parse("99", listOf("R$ 40,00", "20 min")))
    }
}
