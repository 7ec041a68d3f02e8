package br.com.solbenor.cam

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageProxy
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.time.Duration

/** The detector's clock is Robolectric's once its package is instrumented. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["br.com.solbenor.cam"])
class FatigueDetectorTest {
    private var alerts = 0
    private val detector = FatigueDetector { alerts++ }
    private val closed = Face(Rect(0, 0, 200, 200), 0.1f, 0.2f)
    private val open = Face(Rect(0, 0, 200, 200), 0.9f, 0.8f)

    /** What ML Kit's start-up provider in the manifest does when Android starts the app; Robolectric starts none. */
    @Before fun startMlKit() { MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) }

    /** Robolectric's clock starts near zero; a phone's is long past any cooldown. */
    @Before fun clock() = ShadowSystemClock.advanceBy(Duration.ofMinutes(1))

    @After fun emptyScene() { FaceDetection.scene = emptyList() }

    /** One cabin frame [ms] after the last, showing [faces]; returned to tell whether it was let go. */
    private fun frame(ms: Long, vararg faces: Face): ImageFrame {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        FaceDetection.scene = faces.toList()
        val f = ImageFrame(cameraX.newInstance(CabinImage()) as ImageProxy)
        detector.analyze(f)
        return f
    }

    /** CameraX's own wrapper of the camera's frames. */
    private val cameraX = Class.forName("androidx.camera.core.AndroidImageProxy")
        .getDeclaredConstructor(Image::class.java).apply { isAccessible = true }

    /** A YUV_420_888 frame of the cabin camera, its three planes blank. */
    private class CabinImage : Image() {
        private val plane = object : Image.Plane() {
            override fun getRowStride() = 64
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(64 * 48)
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane, plane, plane)
        override fun close() {}
    }

    /** The frame as the detector gets it, telling whether it was let go. */
    class ImageFrame(private val proxy: ImageProxy) : ImageProxy by proxy {
        var closed = false
        override fun close() { closed = true; proxy.close() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun look(ms: Long, vararg faces: Face) { frame(ms, *faces); idle() }

    @Test fun alertsAfterEyesStayClosedOverOneAndAHalfSecondsThenWaitsOutTheCooldown() {
        look(1000, closed)
        look(1000, closed)
        assertEquals(0, alerts)
        look(600, closed)
        assertEquals(1, alerts)
        look(1000, closed)
        look(1000, closed)
        assertEquals(1, alerts)
        look(20_000, closed)
        assertEquals(2, alerts)
    }

    @Test fun openEyesOrALostFaceRestartTheCount() {
        look(1000, closed)
        look(1000, open)
        look(1000, closed)
        look(1000)
        look(1000, closed)
        look(1000, closed)
        assertEquals(0, alerts)
    }

    @Test fun skipsAndLetsGoOfFramesWithin200Milliseconds() {
        look(1000, closed)
        val skipped = frame(100)
        assertTrue(skipped.closed)
        val read = frame(1500, closed)
        assertFalse(read.closed)
        idle()
        assertTrue(read.closed)
        assertEquals(1, alerts)
    }
}
