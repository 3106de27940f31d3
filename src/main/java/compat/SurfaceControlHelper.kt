package compat

import android.os.Build
import android.view.Surface
import android.view.SurfaceControl
import androidx.annotation.RequiresApi

/**
 * The SurfaceControl calls that PlayerRenderingManager makes for the SURFACE_CONTROL rendering
 * target. Bounds and parent are set later through a transaction.
 */
@RequiresApi(Build.VERSION_CODES.Q)
object SurfaceControlHelper {

    fun createBuilder(): SurfaceControl.Builder = SurfaceControl.Builder()

    fun configureBuilder(builder: SurfaceControl.Builder): SurfaceControl.Builder =
        builder.setName("ValsaFen video")

    fun completeBuilder(builder: SurfaceControl.Builder): SurfaceControl.Builder =
        builder.setBufferSize(0, 0)

    fun createSurface(surfaceControl: SurfaceControl): Surface = Surface(surfaceControl)

    fun createTransaction(): SurfaceControl.Transaction = SurfaceControl.Transaction()
}
