/*
 * Feeds OfferReader driver-app windows and checks what it records in Prefs and what it speaks.
 * Each test installs the driver package and connects the service. It then builds a window whose
 * child nodes hold the given texts and sends an accessibility event for it. The reader should
 * judge an offer only when a fare and distances are both present.
 */
package br.com.solbenor.voice

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import br.com.solbenor.core.CarProfile
import br.com.solbenor.data.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OfferReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val driverApp = "com.ubercab.driver"
    private lateinit var reader: OfferReader

    @Before fun connect() {
        newVoice()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = driverApp
            // The reader is expected to report this label as the app name, in both the saved
            // verdict JSON and the speech.
            applicationInfo = ApplicationInfo().apply { packageName = driverApp; nonLocalizedLabel = "Uber Driver" }
        })
        reader = Robolectric.buildService(OfferReader::class.java).create().get()
        // onServiceConnected is protected and buildService never calls it, so reflection invokes
        // it to finish connecting.
        ReflectionHelpers.callInstanceMethod<Unit>(reader, "onServiceConnected")
    }

    /** The driver app's window, one text node each, and the event Android sends for it. */
    private fun show(vararg texts: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
        val window = AccessibilityNodeInfo.obtain()
        texts.forEach { t -> shadowOf(window).addChild(AccessibilityNodeInfo.obtain().apply { text = t }) }
        shadowOf(reader).setRootInActiveWindow(window)
        reader.onAccessibilityEvent(AccessibilityEvent.obtain(type).apply { packageName = driverApp })
    }

    @Test fun judgesAnOfferOnceWithTheSavedProfileAndSpeaksTheVerdict() {
        Prefs.saveCar(app, CarProfile(5.49, 12.5, 0.3, 0.8, 30.0))
        show("Nova viagem", "R$ 18,40", "2,1 km", "9,5 km", "22 min")
        // The same offer arrives again as a content change; seen staying at 1 shows it is not
        // judged twice.
        show("Nova viagem", "R$ 18,40", "2,1 km", "9,5 km", "22 min", type = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        assertEquals(1, Prefs.today(app).seen)
        val last = JSONObject(Prefs.lastOfferJson(app)!!)
        assertEquals("Uber Driver", last.getString("app"))
        assertEquals("TALVEZ", last.getString("veredito"))
        // The expected numbers fit a profit of 9.83 over the 11.6 km of both distances: 9.83 /
        // 11.6 ≈ 0.85.
        assertEquals(listOf("Talvez. Uber Driver. 85 centavos por quilômetro, lucro de 9 e 83."), said())
    }

    @Test fun aWindowWithoutFareOrDistanceRecordsAndSaysNothing() {
        // This window has no distance text, and the next one has no fare.
        show("R$ 18,40", "22 min")
        show("2,1 km", "9,5 km", "22 min")
        assertEquals(0, Prefs.today(app).seen)
        assertNull(Prefs.lastOfferJson(app))
        assertEquals(emptyList<String>(), said())
    }
}
