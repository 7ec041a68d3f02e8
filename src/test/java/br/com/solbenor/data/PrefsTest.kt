package br.com.solbenor.data

import android.content.Context
import br.com.solbenor.core.Decision
import br.com.solbenor.core.Offer
import br.com.solbenor.core.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun countsTodaysOffersAlertsAndEventsAndStartsANewDayFromZero() {
        val offer = Offer("99", 20.0, 2.0, 8.0, null)
        for (d in Decision.values()) Prefs.recordOffer(app, offer, Verdict(d, 10.0, 10.0, 10.0, 1.0, null))
        assertEquals(1, Prefs.addSleepAlert(app))
        assertEquals(2, Prefs.addSleepAlert(app))
        assertEquals(1, Prefs.addProtectedEvent(app))
        assertEquals(Prefs.Day(3, 1, 1, 2, 1), Prefs.today(app))

        app.getSharedPreferences("solbenor", Context.MODE_PRIVATE).edit()
            .putString("day", LocalDate.now().minusDays(1).toString()).commit()
        assertEquals(Prefs.Day(0, 0, 0, 0, 0), Prefs.today(app))
        assertEquals(1, Prefs.addProtectedEvent(app))
        assertEquals(Prefs.Day(0, 0, 0, 0, 1), Prefs.today(app))
    }

    @Test fun makesTheInviteCodeOnceFromAnUnambiguousAlphabet() {
        val code = Prefs.inviteCode(app)
        assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{6}")))
        assertEquals(code, Prefs.inviteCode(app))
    }
}
