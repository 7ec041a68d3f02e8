package br.com.solbenor.cam

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.util.Size
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import br.com.solbenor.MainActivity
import br.com.solbenor.R
import br.com.solbenor.data.Prefs
import br.com.solbenor.idleUntil
import br.com.solbenor.voice.newVoice
import br.com.solbenor.voice.said
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** A phone with a front camera and an AVC encoder, a display big enough for video plus analysis. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp", instrumentedPackages = ["br.com.solbenor.cam"])
class CaixaPretaServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root by lazy { File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "caixa-preta") }
    private val sensors by lazy { app.getSystemService(SensorManager::class.java) }
    private var service: ServiceController<CaixaPretaService>? = null

    @Before fun phone() {
        newVoice()
        CaixaPretaService.statusMode = ""
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                // 0x21 is JPEG's internal code in a stream configuration map.
                for (s in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)))
                    for (f in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 0x21)) addOutputSize(f, s)
            }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setIsEncoder(true)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel52 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
            .build())
        ShadowMediaCodec.addEncoder("avc.encoder", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION))
    }

    @After fun shutDown() {
        service?.destroy()
        ProcessCameraProvider.getInstance(app).get().shutdownAsync()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    /** The service as Android runs [intent], once its camera is bound. */
    private fun start(intent: Intent = Intent(app, CaixaPretaService::class.java)) =
        Robolectric.buildService(CaixaPretaService::class.java, intent).create().startCommand(0, 1).also {
            service = it
            idleUntil { CaixaPretaService.statusMode.isNotEmpty() }
        }.get()

    private fun notification(s: CaixaPretaService): Notification = shadowOf(s).lastForegroundNotification

    @Test fun startsAndStopsFromTheMainScreen() {
        grant()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val button = screen.get().findViewById<TextView>(R.id.dashcam)
        button.performClick()
        val running = start(shadowOf(app).nextStartedService)
        assertTrue(CaixaPretaService.running)
        val n = notification(running)
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("caixa-preta gravando"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals("Proteger agora", n.actions.single().title)
        assertEquals(CaixaPretaService.ACTION_PROTECT, shadowOf(n.actions.single().actionIntent).savedIntent.action)

        screen.pause().resume()
        assertEquals("Caixa-preta gravando: câmera da frente + Olho Vivo",
            screen.get().findViewById<TextView>(R.id.status).text.toString())
        button.performClick()
        assertEquals(CaixaPretaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy(); service = null
        assertFalse(CaixaPretaService.running)
    }

    @Test fun withoutCameraPermissionNothingRecords() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<TextView>(R.id.dashcam).performClick()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)

        val stopped = Robolectric.buildService(CaixaPretaService::class.java).create().get()
        assertFalse(CaixaPretaService.running)
        assertTrue(shadowOf(stopped).isStoppedBySelf)
    }

    /** A finished segment of the loop and its metadata, last written at [at]. */
    private fun segment(name: String, at: Long) = File(root, "loop/$name.mp4").apply {
        parentFile!!.mkdirs(); writeText(name); File(parentFile, "$name.mp4.json").writeText("{}"); setLastModified(at)
    }

    @Test fun theNotificationActionProtectsTheNewestSegment() {
        grant()
        val older = segment("20261212-100000_cabine", 1_000_000)
        val newest = segment("20261212-100300_cabine", 2_000_000)
        val running = start()
        service!!.withIntent(shadowOf(notification(running).actions.single().actionIntent).savedIntent).startCommand(0, 2)
        idleUntil { File(root, "protegidos/${newest.name}.json").exists() }
        assertTrue(File(root, "protegidos/${newest.name}").exists())
        assertTrue(older.exists())
        assertEquals(1, Prefs.today(app).events)
        assertEquals(listOf("Evento protegido. Botão proteger."), said())
        assertEquals(300, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test fun aJoltProtectsOnceIn30SecondsNamingABrakeOrACrash() {
        grant()
        start()
        fun jolt(after: Long, vararg g: Float) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(after))
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)).setValues(g).build())
            shadowOf(Looper.getMainLooper()).idle()
        }
        jolt(1, 5f, 4f, 3f)
        jolt(1, 6f, 4f, 3f)
        jolt(10, 20f, 0f, 0f)
        jolt(21, 16f, 0f, 0f)
        assertEquals(listOf("Evento protegido. Freada brusca.", "Evento protegido. Possível batida."), said())
        assertEquals(2, Prefs.today(app).events)
    }

    @Test fun aRotatedSegmentKeepsItsOwnRoute() {
        grant()
        // Robolectric's encoder writes no video, so the first segment's file is laid down for
        // each second that its name may carry.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        val now = System.currentTimeMillis()
        val first = (0..30).map { File(root, "loop/${stamp.format(Date(now + it * 1000L))}_cabine.mp4") }
        first.forEach { it.parentFile!!.mkdirs(); it.writeText("video") }
        start()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.55; longitude = -46.63 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaixaPretaService.SEGMENT_MS))
        idleUntil { first.any { File(it.path + ".json").exists() } }
        val meta = JSONObject(first.map { File(it.path + ".json") }.single { it.exists() }.readText())
        assertEquals(-23.55, meta.getJSONArray("percurso").getJSONObject(0).getDouble("lat"), 0.0)
    }
}
