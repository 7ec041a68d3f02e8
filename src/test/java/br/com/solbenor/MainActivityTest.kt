package br.com.solbenor

import android.os.Environment
import android.widget.TextView
import br.com.solbenor.cam.EvidenceChain
import br.com.solbenor.core.CarProfile
import br.com.solbenor.core.CostModel
import br.com.solbenor.core.OfferParser
import br.com.solbenor.data.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val car = CarProfile(5.49, 12.5, 0.3, 0.8, 30.0)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun showsSavedProfileCountersLastOfferAndInviteCode() {
        Prefs.saveCar(app, car)
        val offer = OfferParser.parse("Uber", listOf("R$ 18,40", "2,1 km", "9,5 km"))!!
        Prefs.recordOffer(app, offer, CostModel.evaluate(offer, car))
        val screen = launch()
        assertEquals(listOf("5,49", "12,50", "0,30", "0,80", "30,00"),
            listOf(R.id.fuel, R.id.kml, R.id.wear, R.id.min_km, R.id.min_hour).map { screen.text(it) })
        assertTrue(screen.text(R.id.today).startsWith("Hoje: 1 ofertas, 1 valem, 0 recusadas"))
        assertEquals("Última oferta: Uber · VALE · líquido R$ 9,83 · R$ 0,85/km", screen.text(R.id.last_offer))
        assertEquals("Código de convite: " + Prefs.inviteCode(app), screen.text(R.id.invite))
        assertEquals("Caixa-preta desligada", screen.text(R.id.status))
    }

    @Test fun savesTheEditedProfileWithADecimalComma() {
        val screen = launch()
        listOf(R.id.fuel to "5,49", R.id.kml to "12,5", R.id.wear to "0.3", R.id.min_km to "0,8", R.id.min_hour to "30")
            .forEach { (id, v) -> screen.findViewById<TextView>(id).text = v }
        screen.findViewById<TextView>(R.id.save).performClick()
        val saved = Prefs.car(app)
        assertEquals(listOf(5.49, 12.5, 0.3, 0.8, 30.0), listOf(saved.fuelPricePerLiter, saved.kmPerLiter,
            saved.wearPerKm, saved.minNetPerKm, saved.minNetPerHour).map { Math.round(it * 100) / 100.0 })
        assertEquals("Perfil salvo.", screen.text(R.id.message))
    }

    @Test fun anEmptyFieldSavesNothingAndIsNamed() {
        val screen = launch()
        screen.findViewById<TextView>(R.id.fuel).text = "9,99"
        screen.findViewById<TextView>(R.id.kml).text = ""
        screen.findViewById<TextView>(R.id.save).performClick()
        assertEquals("Valor inválido em: Consumo (km/L)", screen.text(R.id.message))
        assertEquals(6.19, Prefs.car(app).fuelPricePerLiter, 0.001)
    }

    @Test fun evidenceCheckSaysIntactThenNamesTheTamperedFile() {
        val root = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "caixa-preta")
        val video = File(root, "loop/20261212-101500_cabine.mp4").apply { parentFile!!.mkdirs(); writeText("quadros") }
        EvidenceChain.seal(root, video, JSONObject().put("camera", "cabine"))
        val screen = launch()
        assertEquals("Evidências íntegras.", verify(screen))
        video.writeText("quadroz")
        assertEquals("Arquivo adulterado: 20261212-101500_cabine.mp4", verify(screen))
    }

    /** Clicks the check and waits for the answer that its worker thread posts. */
    private fun verify(screen: MainActivity): String {
        screen.findViewById<TextView>(R.id.message).text = ""
        screen.findViewById<TextView>(R.id.verify).performClick()
        idleUntil { screen.text(R.id.message).isNotEmpty() }
        return screen.text(R.id.message)
    }
}
