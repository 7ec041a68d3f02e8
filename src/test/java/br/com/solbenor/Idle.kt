package br.com.solbenor

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for work that other threads post to it (10 s at most). */
fun idleUntil(done: () -> Boolean) {
    val until = System.nanoTime() + 10_000_000_000
    while (!done() && System.nanoTime() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("waited 10 s in vain", done())
}
