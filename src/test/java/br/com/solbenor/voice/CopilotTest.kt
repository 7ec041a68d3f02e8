/*
 * Checks that Copilot speaks in Brazilian Portuguese, flushes its queue for each phrase, and stops
 * speaking once the main screen's voice switch is clicked off.
 */
package br.com.solbenor.voice

import android.speech.tts.TextToSpeech
import android.widget.Switch
import br.com.solbenor.MainActivity
import br.com.solbenor.R
import br.com.solbenor.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CopilotTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun speaksBrazilianPortugueseAndIsSilentOnceTheScreenSwitchTurnsTheVoiceOff() {
        newVoice()
        Copilot.init(app)
        Copilot.init(app)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric never calls the init listener itself, so the test fires success by hand; the
        // language is checked only after this call.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale("pt", "BR"), tts.currentLanguage)

        Copilot.say("Vale.", app)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        // setup() runs the activity through to resumed, so the switch is live; one click must
        // leave the saved voice setting off.
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<Switch>(R.id.voice).performClick()
        assertFalse(Prefs.voiceOn(app))
        Copilot.say("Não vale.", app)
        assertEquals(listOf("Vale."), said())
    }
}
