package br.com.solbenor

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app in Robolectric as Android's launcher does and prints the texts on its screen.
 * Outside the test suite: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        show(Robolectric.buildActivity(screen, intent).setup().get().window.decorView)
    }

    private fun show(v: View) {
        if (v is TextView && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
