/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
 * serves. It runs no model: it reports the faces last handed to it through [FaceDetection.scene],
 * a stand-in-only call (none by default), so a test can play the camera's scene.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(
    val boundingBox: Rect,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

interface FaceDetector {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    /** Stand-in only: the faces every detector reports from now on. */
    @Volatile var scene: List<Face> = emptyList()

    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        // Ignores the image, unlike ML Kit, which detects faces in it.
        override fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(scene)
    }
}
