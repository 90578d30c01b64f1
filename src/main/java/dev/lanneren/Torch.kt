/*
 * Turns the camera flashlight on, off, or toggles it through CameraManager. The torch state is
 * followed through a TorchCallback, so a toggle also knows about changes made outside LanneRen.
 */
package dev.lanneren

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

object Torch {
    /**
     * Last known torch state for each camera id. Both the callback and set write it, always under
     * the Torch lock.
     */
    private val lit = mutableMapOf<String, Boolean>()
    private var watching = false

    fun set(ctx: Context, mode: String): String? {
        val cm = ctx.getSystemService(CameraManager::class.java) ?: return "The camera isn't available"
        return try {
            // Only the first camera that reports a flash unit is used.
            val id = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return "This phone has no flashlight"
            synchronized(this) {
                // The callback is registered on the first call only and reports on Runner.main, so
                // changes made by other apps reach lit too.
                if (!watching) {
                    cm.registerTorchCallback(object : CameraManager.TorchCallback() {
                        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                            synchronized(this@Torch) { lit[cameraId] = enabled }
                        }
                    }, Runner.main)
                    watching = true
                }
            }
            val on = when (mode) {
                "on" -> true
                "off" -> false
                else -> synchronized(this) { lit[id] != true }
            }
            cm.setTorchMode(id, on)
            // Recorded right away, so a toggle made just after this call sees the new state even
            // before the callback reports it.
            synchronized(this) { lit[id] = on }
            null
        } catch (e: CameraAccessException) {
            "The flashlight is in use by another app (${e.message})"
        }
    }
}
