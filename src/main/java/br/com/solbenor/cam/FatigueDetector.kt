package br.com.solbenor.cam

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Detecção de fadiga. Roda ROSTO x OLHOS FECHADOS via ML Kit, processando
 * no máximo 1 quadro a cada 200 ms.
 *
 * Alerta se os olhos ficarem fechados por tempo suficiente. Anti-spam por cooldown.
 */
class FatigueDetector(private val onDrowsy: () -> Unit) : ImageAnalysis.Analyzer {

    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()
    )

    private var lastRun = 0L
    private var closedSince = 0L
    private var lastAlert = 0L

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(proxy: ImageProxy) {
        val now = System.currentTimeMillis()
        val media = proxy.image
        // throttle: no máximo 1 inferência a cada 200 ms
        if (media == null || now - lastRun < 200) { proxy.close(); return }
        lastRun = now

        val image = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        detector.process(image)
            .addOnSuccessListener { faces ->
                val face = faces.maxByOrNull { it.boundingBox.width() }
                // Losing the face resets the closed-eye timer, so a drowsy spell must be
                // continuous and visible.
                if (face == null) { closedSince = 0; return@addOnSuccessListener }
                // A missing probability counts as open, so unclassified frames never trigger an
                // alert.
                val left = face.leftEyeOpenProbability ?: 1f
                val right = face.rightEyeOpenProbability ?: 1f
                val eyesClosed = left < EYE_CLOSED && right < EYE_CLOSED

                if (eyesClosed) {
                    if (closedSince == 0L) closedSince = now
                    if (now - closedSince > CLOSED_MS && now - lastAlert > COOLDOWN_MS) {
                        lastAlert = now
                        // Resetting here means another alert needs a fresh 1.5 s closure after the
                        // cooldown.
                        closedSince = 0
                        onDrowsy()
                    }
                } else {
                    closedSince = 0
                }
            }
            .addOnCompleteListener { proxy.close() }
    }

    companion object {
        const val EYE_CLOSED = 0.3f       // prob. de olho aberto abaixo disso = fechado
        const val CLOSED_MS = 1500L       // olhos fechados por ~1,5 s = cochilando
        const val COOLDOWN_MS = 20_000L   // próximo alerta no mínimo 20 s depois
    }
}
