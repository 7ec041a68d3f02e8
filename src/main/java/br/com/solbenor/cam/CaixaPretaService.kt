/*
 * A foreground service that records video nonstop as fixed-length MP4 segments from the back and
 * front cameras at once when the device allows, otherwise from the front camera alone. It also
 * logs GPS fixes for each segment and moves segments out of the rotating loop when an impact is
 * sensed or the user asks. onCreate starts the notification and the sensors, then binds the
 * cameras asynchronously. Once bound, rotateSegments starts one recording per camera, and the
 * rotate runnable repeats it every SEGMENT_MS. Each Finalize event calls onSegmentDone, which
 * builds JSON metadata, hands the file to EvidenceChain.seal on the io thread, and then either
 * keeps the file or prunes the loop. The cams, routes and protectLeft fields are touched from
 * main-thread callbacks, and track is guarded by its own lock.
 */
package br.com.solbenor.cam

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import br.com.solbenor.MainActivity
import br.com.solbenor.data.Prefs
import br.com.solbenor.voice.Copilot

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Grava trechos de 3 min em loop nas câmeras disponíveis (traseira e frontal
 * concorrentes, senão a da frente), lendo acelerômetro linear + GPS, protegendo trechos em
 * impacto ou manualmente e acionando o Olho Vivo (detector de fadiga) na câmera interna.
 */
class CaixaPretaService : LifecycleService() {

    companion object {
        const val SEGMENT_MS = 180_000L              // trecho de 3 min
        /**
         * The 4L makes the product a Long: 4 × 1024³ = 4,294,967,296 bytes, which would overflow
         * an Int.
         */
        const val MAX_LOOP_BYTES = 4L * 1024 * 1024 * 1024 // 4 GB circulares
        /**
         * Both thresholds are in m/s² and are compared against the magnitude of the linear
         * acceleration. Anything above 7.5 protects the current segments, and anything above 15
         * only changes the spoken reason.
         */
        const val IMPACT_MS2 = 7.5f                  // frenagem/impacto
        const val CRASH_MS2 = 15f                    // batida severa
        const val ACTION_PROTECT = "br.com.solbenor.PROTECT"
        private const val NOTIF_ID = 42
        private const val CHANNEL = "caixa_preta"
        private const val TAG = "CaixaPreta"

        /**
         * Set to true only after the camera permission check passes in onCreate, and back to false
         * in onDestroy; onStartCommand ignores protect requests while it is false.
         */
        @Volatile var running = false
        /**
         * Receives a copy of mode once binding finishes, so other code can show which camera setup
         * is active.
         */
        @Volatile var statusMode = ""

        /**
         * Because this uses startForegroundService, onCreate has to reach startForeground quickly,
         * which startInForeground does.
         */
        fun start(c: Context) = ContextCompat.startForegroundService(
            c, Intent(c, CaixaPretaService::class.java))
        fun stop(c: Context) = c.stopService(Intent(c, CaixaPretaService::class.java))
    }

    /**
     * Per-camera state that rotateSegments replaces on every rotation. In dual mode only the
     * street camera has audio set, so a single recording uses the microphone.
     */
    private class Cam(val label: String, val capture: VideoCapture<Recorder>, val audio: Boolean) {
        var recording: Recording? = null
        var file: File? = null
        var startedAt = 0L
    }

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val vision = Executors.newSingleThreadExecutor()
    private val cams = mutableListOf<Cam>()
    private var mode = "parada"
    /**
     * Number of upcoming Finalize events whose segments go to the protected folder instead of
     * staying in the loop.
     */
    private var protectLeft = 0
    /**
     * Time of the last accepted impact, used for a 30-second debounce.
     */
    private var lastImpact = 0L
    private var lastLocation: Location? = null
    /**
     * GPS fixes collected for the segment now being recorded. It also serves as its own lock, and
     * rotateSegments empties it at each rotation.
     */
    private val track = JSONArray()
    // Percurso de cada trecho parado, guardado até o Finalize dele chegar.
    private val routes = mutableMapOf<File, JSONArray>()

    /**
     * App-specific external storage, so no storage permission is needed; mkdirs makes sure the
     * folder exists before use.
     */
    private val rootDir: File by lazy {
        File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "caixa-preta").apply { mkdirs() }
    }
    private val loopDir: File by lazy { dir("loop") }
    private val keptDir: File by lazy { dir("protegidos") }

    private fun dir(n: String) = File(rootDir, n).apply { mkdirs() }

    /**
     * The order matters: the foreground notification comes before the sensors and cameras, and
     * running is only set once the permission check has passed.
     */
    override fun onCreate() {
        super.onCreate()
        // Sem permissão de câmera é impossível gravar — não fica "rodando" à toa em segundo plano.
        if (!granted(Manifest.permission.CAMERA)) { stopSelf(); return }
        running = true
        Copilot.init(this)
        startInForeground()
        startSensors()
        bindCameras()
    }

    /**
     * The protect action arrives through the notification button's PendingIntent built in
     * startInForeground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == ACTION_PROTECT && running) protect("Botão proteger")
        return START_NOT_STICKY   // não ressuscita sozinho sem o app aberto
    }

    /**
     * The rotate callback is removed first so that no new segment starts during shutdown. Stopping
     * each recording fires a Finalize event, and onSegmentDone then attaches the track as it
     * stands.
     */
    override fun onDestroy() {
        running = false
        main.removeCallbacks(rotate)
        cams.forEach { it.recording?.stop() }
        (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(impactListener)
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onDestroy()
        vision.shutdown()
    }

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Caixa-preta", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val protect = PendingIntent.getService(this, 1,
            Intent(this, CaixaPretaService::class.java).setAction(ACTION_PROTECT),
            PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Rodô · caixa-preta gravando")
            .setContentText("Toque em Proteger para guardar os últimos minutos")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "Proteger agora", protect)
            .build()
        // On API 30 and later, the type mask only claims the permissions that are held. For
        // example, with camera and location granted but the microphone denied, the mask is CAMERA
        // | LOCATION.
        val type = if (Build.VERSION.SDK_INT >= 30) {
            var t = 0
            if (granted(Manifest.permission.CAMERA)) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (granted(Manifest.permission.RECORD_AUDIO)) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            t
        } else 0
        ServiceCompat.startForeground(this, NOTIF_ID, notif, type)
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // ---------- Câmeras ----------

    private fun newCapture(q: Quality): VideoCapture<Recorder> {
        // The Recorder tries quality q first and falls back to lower qualities. If none of those
        // fit, it takes one higher than SD, so a request for HD on a device without HD can end up
        // at SD.
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(q,
                FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
            .build()
        return VideoCapture.withOutput(recorder)
    }

    /**
     * Wraps several use cases so that one ConcurrentCamera config can carry both video and
     * analysis.
     */
    private fun group(vararg u: UseCase): UseCaseGroup {
        val b = UseCaseGroup.Builder()
        u.forEach { b.addUseCase(it) }
        return b.build()
    }

    private fun bindCameras() {
        // Re-checa a permissão de câmera; sem ela, apenas encerra o serviço.
        if (!granted(Manifest.permission.CAMERA)) { stopSelf(); return }
        // getInstance is asynchronous. The listener runs on the main executor, so cams, mode and
        // the first rotation are all set on the main thread.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            val audioOk = granted(Manifest.permission.RECORD_AUDIO)
            // Olho Vivo só é amarrado ao ciclo de vida junto com o vídeo nos binds abaixo.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(vision, FatigueDetector { onDrowsy() }) }

            // Picks the first concurrent combination that includes both a back and a front lens.
            // This is null on devices without such a pair, which sends them to the single front
            // camera path.
            val concurrent = provider.availableConcurrentCameraInfos.firstOrNull { combo ->
                combo.any { it.lensFacing == CameraSelector.LENS_FACING_BACK } &&
                    combo.any { it.lensFacing == CameraSelector.LENS_FACING_FRONT }
            }

            if (concurrent != null) {
                val back = concurrent.first { it.lensFacing == CameraSelector.LENS_FACING_BACK }
                val front = concurrent.first { it.lensFacing == CameraSelector.LENS_FACING_FRONT }
                val rua = newCapture(Quality.HD)
                val cabine = newCapture(Quality.SD)
                // 1ª tentativa com análise na mesma combinação; senão, tenta só as 2 gravando.
                for (withAnalysis in listOf(true, false)) try {
                    // Clears anything left bound by a failed earlier attempt before binding again.
                    provider.unbindAll()
                    val groupInterna = if (withAnalysis) group(cabine, imageAnalysis)
                                       else group(cabine)
                    provider.bindToLifecycle(listOf(
                        ConcurrentCamera.SingleCameraConfig(back.cameraSelector, group(rua), this),
                        ConcurrentCamera.SingleCameraConfig(front.cameraSelector, groupInterna, this),
                    ))
                    // Only the street camera can carry audio here, so the microphone is claimed by
                    // a single recording.
                    cams.add(Cam("rua", rua, audioOk))
                    cams.add(Cam("cabine", cabine, false))
                    mode = if (withAnalysis) "duas câmeras + Olho Vivo" else "duas câmeras"
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "Concorrente falhou (análise=$withAnalysis)", e)
                }
            }
            // Tries the front camera with fatigue analysis first; if that bind throws, it rebinds
            // with video only.
            if (cams.isEmpty()) {
                val cap = newCapture(Quality.HD)
                try {
                    provider.unbindAll()
                    provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, cap,
                        imageAnalysis)
                    mode = "câmera da frente + Olho Vivo"
                } catch (e: Exception) {
                    provider.unbindAll()
                    provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, cap)
                    mode = "câmera da frente"
                }
                cams.add(Cam("cabine", cap, audioOk))
            }
            // The first segment starts right away, and later rotations follow every SEGMENT_MS.
            statusMode = mode
            rotateSegments()
            main.postDelayed(rotate, SEGMENT_MS)
        }, ContextCompat.getMainExecutor(this))
    }

    // ---------- Loop de segmentos ----------

    private val rotate = object : Runnable {
        // Reschedules itself after each rotation until onDestroy removes it.
        override fun run() { rotateSegments(); main.postDelayed(this, SEGMENT_MS) }
    }

    /**
     * Produces names such as 20240101-120000_rua.mp4. The route is copied before the old
     * recordings stop, because their Finalize events arrive later and need it.
     */
    private fun rotateSegments() {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // Round-tripping through a string gives an independent copy that is not affected when
        // track is emptied below.
        val route = synchronized(track) { JSONArray(track.toString()) }
        cams.forEach { cam ->
            cam.file?.let { routes[it] = route }
            cam.recording?.stop() // dispara Finalize → fecha MP4 + metadados
            val out = File(loopDir, "${stamp}_${cam.label}.mp4")
            cam.file = out
            cam.startedAt = System.currentTimeMillis()
            // A local copy keeps this segment's start time inside the callback even after
            // startedAt is overwritten by the next rotation.
            val start = cam.startedAt
            var pending = cam.capture.output.prepareRecording(this, FileOutputOptions.Builder(out).build())
            if (cam.audio) pending = pending.withAudioEnabled()
            try {
                cam.recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        onSegmentDone(out, cam.label, start, event.hasError())
                    }
                }
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Não iniciou gravação ${cam.label}", e)
            }
        }
        // Empties the array in place, so the same object keeps working as the lock used by the
        // location listener.
        synchronized(track) { while (track.length() > 0) track.remove(0) }
    }

    /**
     * Runs on the main executor when a recording finalizes.
     */
    private fun onSegmentDone(file: File, label: String, start: Long, failed: Boolean) {
        // A segment stopped by rotation takes the route saved then; the last one, stopped at
        // shutdown, takes the track as it stands.
        val route = routes.remove(file) ?: synchronized(track) { JSONArray(track.toString()) }
        // The route entry is removed before this check, so the routes map does not keep entries
        // for empty or missing files.
        if (!file.exists() || file.length() == 0L) return
        // Percurso do próprio trecho e snapshot da última oferta no momento da finalização.
        val meta = JSONObject()
            .put("camera", label).put("inicio", start).put("fim", System.currentTimeMillis())
            .put("falha", failed).put("percurso", route)
            .put("ultimaOferta",
                Prefs.lastOfferJson(this)?.let { JSONObject(it) } ?: JSONObject.NULL)
        // For example, with two cameras protect sets this to 2, so the next two finalized segments
        // (one per camera) are kept and the third goes back to the loop.
        val keep = protectLeft > 0
        if (keep) protectLeft--
        io.execute {
            val dest = if (keep) File(keptDir, file.name).also { file.renameTo(it) } else file
            EvidenceChain.seal(rootDir, dest, meta)
            // Only loop segments can push the loop past its cap, so pruning runs only for them.
            if (!keep) prune()
        }
    }

    /** Mantém o loop dentro do limite de 4 GB descartando os trechos mais antigos. */
    private fun prune() {
        // listFiles returns null if the folder cannot be read, in which case pruning stops.
        val files = loopDir.listFiles { f -> f.name.endsWith(".mp4") } ?: return
        var total = files.sumOf { it.length() }
        // Deletes the oldest files first, along with their .json sidecars. For example, with 4300
        // MiB in use and 150 MiB segments, it deletes two files and reaches 4000 MiB, which is
        // under the 4096 MiB cap.
        for (f in files.sortedBy { it.lastModified() }) {
            if (total <= MAX_LOOP_BYTES) break
            total -= f.length()
            f.delete(); File(f.parentFile, f.name + ".json").delete()
        }
    }

    // ---------- Proteção + alertas ----------

    private fun protect(reason: String) {
        // Os próximos N trechos finalizados (um por câmera em curso) saem da rotação e são preservados.
        protectLeft = cams.size
        // Files still being written are left out by matching the name of each camera's current
        // file, so only finished segments and their sidecars move.
        io.execute {
            // Puxa os últimos trechos já gravados (um por câmera) e tranca, sem parar as gravações.
            val mp4s = loopDir.listFiles { f -> f.name.endsWith(".mp4") }
                ?.filter { f -> cams.none { it.file?.name == f.name } }
                ?.sortedByDescending { it.lastModified() }
                ?.take(cams.size).orEmpty()
            mp4s.forEach { f ->
                f.renameTo(File(keptDir, f.name))
                File(f.parentFile, f.name + ".json")
                    .renameTo(File(keptDir, f.name + ".json"))
            }
        }
        Prefs.addProtectedEvent(this)
        Copilot.say("Evento protegido. $reason.", this)
        vibrate(300)
    }

    /**
     * Called from FatigueDetector on the vision thread; vibration and speech are posted to the
     * main thread. Prefs.addSleepAlert returns the day's count, and a count of 3 or more switches
     * to the firmer message.
     */
    private fun onDrowsy() {
        val count = Prefs.addSleepAlert(this)
        main.post {
            vibrate(1200)
            val msg = if (count >= 3)
                "Atenção! Este é o terceiro sinal de sono hoje. Pare num lugar seguro e descanse."
            else
                "Atenção! Sinal de sono. Abra a janela e procure um lugar seguro para parar."
            Copilot.say(msg, this)
        }
    }

    private fun vibrate(ms: Long) {
        // Returns early if the device exposes no Vibrator service.
        val vib = getSystemService(Vibrator::class.java) ?: return
        vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // ---------- Sensores / GPS ----------

    private val impactListener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // Magnitude of the gravity-free acceleration. For example, (6, 4, 3) gives √61 ≈ 7.81,
            // which is above 7.5 but not above 15, so the reason is "Freada brusca".
            val accel = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
            val now = System.currentTimeMillis()
            if (accel > IMPACT_MS2 && now - lastImpact > 30_000) {
                lastImpact = now
                // Posted to main so that protect shares a thread with onSegmentDone, which also
                // reads and writes protectLeft.
                main.post {
                    protect(if (accel > CRASH_MS2) "Possível batida" else "Freada brusca")
                }
            }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            lastLocation = loc
            synchronized(track) {
                // Speed is converted from m/s to km/h, so 25 m/s is stored as 90; it is stored as
                // JSON null when the fix has no speed.
                track.put(JSONObject().put("t", loc.time).put("lat", loc.latitude)
                    .put("lon", loc.longitude)
                    .put("kmh", if (loc.hasSpeed()) loc.speed * 3.6 else JSONObject.NULL))
            }
        }
        @Deprecated("API antiga")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Devices without a linear acceleration sensor get no impact detection. GPS updates come every
     * 2 s with no minimum distance and are delivered on the main looper, and only if fine location
     * is granted.
     */
    private fun startSensors() {
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let {
            sm.registerListener(impactListener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f,
                locationListener, Looper.getMainLooper())
        }
    }
}
