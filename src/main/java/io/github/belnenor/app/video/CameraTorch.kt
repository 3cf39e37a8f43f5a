/*
 * Turns the LED torch on or off for a WebRTC camera capture. It first reaches into the capturer's
 * current session through reflection and changes its Camera2 repeating request or its Camera1
 * parameters. Otherwise it falls back to CameraManager torch mode. Ids switched on through
 * CameraManager are kept in enabledIds, so a later disable or release can switch exactly those
 * off. Front-facing cameras are never reported as having a torch.
 */
package io.github.belnenor.app.video

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Log
import java.lang.reflect.Field
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer

/** Best-effort LED torch for the camera video capturer (rear camera). */
class CameraTorch(private val appContext: Context) {

    /**
     * Camera ids whose torch was switched on through CameraManager.setTorchMode; the capturer path
     * never adds to it.
     */
    private val enabledIds = mutableSetOf<String>()

    fun isAvailable(cameraId: String?, frontFacing: Boolean): Boolean {
        if (frontFacing) return false
        val manager = cameraManager() ?: return false
        // Any flash-capable camera on the device is enough, so this can be true even when cameraId
        // itself has no flash; a null cameraId relies on that check alone.
        return flashCameraIds(manager).isNotEmpty() || cameraId?.let { hasFlash(manager, it) } == true
    }

    fun setEnabled(capturer: VideoCapturer?, cameraId: String?, enabled: Boolean): Boolean {
        if (!enabled) {
            val viaCapturer = applyOnCapturer(capturer, false)
            val viaManager = disableManagerTorch()
            // Both paths are always tried. disableManagerTorch empties enabledIds whenever it gets
            // a CameraManager, so the last term is false only when no manager was available and
            // ids remain.
            return viaCapturer || viaManager || enabledIds.isEmpty()
        }
        // The capturer path counts as success once the session fields are found, and then the
        // CameraManager fallback is skipped.
        if (applyOnCapturer(capturer, true)) return true
        val manager = cameraManager() ?: return false
        // The requested camera is tried first, then every flash-capable camera; distinct drops
        // repeats, e.g. ["0", "0", "2"] becomes ["0", "2"].
        val ids = buildList {
            cameraId?.let { add(it) }
            addAll(flashCameraIds(manager))
        }.distinct()
        for (id in ids) {
            if (setManagerTorch(manager, id, true)) {
                enabledIds.add(id)
                // Stops at the first camera that accepts torch mode, so at most one id is added
                // per call.
                return true
            }
        }
        return false
    }

    fun release(capturer: VideoCapturer?) {
        setEnabled(capturer, null, false)
        // Cleared even if switching off failed, so later calls no longer try those ids.
        enabledIds.clear()
    }

    private fun cameraManager(): CameraManager? =
        appContext.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    private fun flashCameraIds(manager: CameraManager): List<String> =
        manager.cameraIdList.filter { hasFlash(manager, it) }

    /**
     * Errors while reading characteristics, such as an unknown id, count as no flash.
     */
    private fun hasFlash(manager: CameraManager, cameraId: String): Boolean = runCatching {
        manager.getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    }.getOrDefault(false)

    /**
     * Catches every Throwable, so a busy or missing camera only logs and returns false.
     */
    private fun setManagerTorch(manager: CameraManager, cameraId: String, enabled: Boolean): Boolean = try {
        manager.setTorchMode(cameraId, enabled)
        true
    } catch (t: Throwable) {
        Log.i(TAG, "setTorchMode($cameraId, $enabled) failed: ${t.message}")
        false
    }

    private fun disableManagerTorch(): Boolean {
        val manager = cameraManager() ?: return false
        var applied = false
        for (id in enabledIds.toList()) {
            if (setManagerTorch(manager, id, false)) applied = true
        }
        // The set is emptied even for ids that failed to switch off.
        enabledIds.clear()
        return applied
    }

    private fun applyOnCapturer(capturer: VideoCapturer?, enabled: Boolean): Boolean {
        val cameraVideoCapturer = capturer as? CameraVideoCapturer ?: return false
        val session = fieldValue(cameraVideoCapturer, "currentSession") ?: return false
        // Camera1 is reached only when the Camera2 builder or capture session field is absent,
        // since applyOnCamera2 returns true otherwise.
        return applyOnCamera2(session, enabled) || applyOnCamera1(session, enabled)
    }

    private fun applyOnCamera2(session: Any, enabled: Boolean): Boolean {
        val builder = fieldValue(session, "captureRequestBuilder") as? CaptureRequest.Builder ?: return false
        val captureSession = fieldValue(session, "captureSession") ?: return false
        val handler = fieldValue(session, "cameraThreadHandler") as? Handler
        val flashMode = if (enabled) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
        val apply = Runnable {
            runCatching {
                // The shared builder is changed in place, so any later build() of it also carries
                // auto-exposure ON and this flash mode.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                builder.set(CaptureRequest.FLASH_MODE, flashMode)
                val request = builder.build()
                // Looked up by name because the session is held as Any; the first public method
                // named setRepeatingRequest is used, and a three-parameter one receives the camera
                // thread handler with a null callback.
                val method = captureSession.javaClass.methods.firstOrNull {
                    it.name == "setRepeatingRequest" && it.parameterTypes.size >= 1
                }
                when {
                    method == null -> Unit
                    method.parameterTypes.size == 3 -> method.invoke(captureSession, request, null, handler)
                    else -> method.invoke(captureSession, request, null, null)
                }
            }.onFailure { Log.w(TAG, "Camera2 torch apply failed", it) }
        }
        // Runs on the camera thread when its handler is known, otherwise on the calling thread;
        // the result is not awaited, so true is returned even if applying later fails and is only
        // logged.
        if (handler != null) handler.post(apply) else apply.run()
        return true
    }

    private fun applyOnCamera1(session: Any, enabled: Boolean): Boolean {
        val camera = fieldValue(session, "camera") as? Camera ?: return false
        return runCatching {
            val parameters = camera.parameters
            // A null list means the camera reports no flash modes; this return leaves
            // applyOnCamera1 itself, since runCatching is inline.
            val modes = parameters.supportedFlashModes ?: return false
            val target = if (enabled) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            if (target !in modes) return false
            parameters.flashMode = target
            // Writing the parameters back to the camera is what applies the new flash mode.
            camera.parameters = parameters
            true
        }.getOrDefault(false)
    }

    private fun fieldValue(target: Any, name: String): Any? {
        // getDeclaredField sees only one class, so the search climbs superclasses and returns the
        // field nearest the runtime class; null when none matches or it cannot be read.
        var type: Class<*>? = target.javaClass
        while (type != null) {
            val current: Class<*> = type
            val field = runCatching { current.getDeclaredField(name) }.getOrNull()
            if (field != null) return readField(field, target)
            type = current.superclass
        }
        return null
    }

    private fun readField(field: Field, target: Any): Any? = runCatching {
        // Made accessible because the field need not be public; any failure yields null.
        field.isAccessible = true
        field.get(target)
    }.getOrNull()

    companion object {
        private const val TAG = "CameraTorch"
    }
}
