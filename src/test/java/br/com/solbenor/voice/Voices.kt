package br.com.solbenor.voice

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Copilot keeps one TextToSpeech for the process; each test starts with none, as a new process does. */
fun newVoice() = Copilot::class.java.getDeclaredField("tts").run { isAccessible = true; set(null, null) }

/** Everything the copilot said in this test, through Robolectric's TextToSpeech. */
fun said(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
