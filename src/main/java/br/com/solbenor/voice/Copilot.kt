package br.com.solbenor.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import br.com.solbenor.data.Prefs
import java.util.Locale

/** Voz do copiloto: um TextToSpeech em português do Brasil, calado enquanto a voz estiver desligada. */
object Copilot {
    private var tts: TextToSpeech? = null

    fun init(c: Context) {
        if (tts != null) return
        tts = TextToSpeech(c.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale("pt", "BR")
        }
    }

    /** Fala [text] no lugar do que estiver sendo dito. */
    fun say(text: String, c: Context) {
        if (!Prefs.voiceOn(c)) return
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "copiloto")
    }
}
