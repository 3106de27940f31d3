/*
 * Clears an Android Surface to fully transparent black by briefly binding an EGL10 context to it,
 * drawing one cleared frame and tearing everything down. clear() runs a fixed sequence: get and
 * initialize the default display, choose an 8-bit RGBA config, create a window surface and
 * context, make them current, clear with zero alpha, swap buffers and unbind. A failed call or
 * pending EGL error at any check returns false, after releasing whatever was created so far. A
 * thrown exception takes the same cleanup path and is rethrown. On success, the objects are
 * released after the try, and the final error check decides the result.
 */
package com.valsafen.android.internal.view

import android.opengl.EGL14
import android.opengl.GLES20
import android.view.Surface
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

/**
 * SurfaceClearer makes surface transparent by clearing its pixels.
 */
internal class SurfaceClearer {
    /**
     * The list requests 8 bits for each of red, green, blue and alpha and ends with EGL_NONE; the
     * alpha channel is what lets a zero-alpha clear leave the surface transparent.
     */
    private val ATTRIB_LIST = intArrayOf(
        EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_GREEN_SIZE, 8,
        EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_NONE
    )

    companion object {
        // eglGetError returns and resets the calling thread's last error, so each check sees only
        // errors raised since the previous check.
        private fun hasNoEglError(): Boolean {
            return EGL14.eglGetError() == EGL14.EGL_SUCCESS
        }
    }

    /**
     * Returns true only when every step succeeded and no EGL error is pending after unbinding; the
     * context is current on the calling thread only during the call.
     */
    fun clear(dest: Surface): Boolean {
        val egl = EGLContext.getEGL() as EGL10

        var display: EGLDisplay? = null
        var surface: EGLSurface? = null
        var context: EGLContext? = null
        var result = false

        try {
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
            if (display == null) {
                return false
            }

            if (!hasNoEglError()) {
                egl.eglTerminate(display)
                return false
            }

            val version = IntArray(2)
            // eglInitialize writes the major and minor EGL version into the two-element array.
            if (!egl.eglInitialize(display, version)) {
                egl.eglTerminate(display)
                return false
            }

            if (!hasNoEglError()) {
                egl.eglTerminate(display)
                return false
            }

            val numConfigs = IntArray(1)
            val configs = arrayOfNulls<EGLConfig>(1)
            // At most one matching config is requested, and configs[0] is used for both the
            // surface and the context.
            if (!egl.eglChooseConfig(display, ATTRIB_LIST, configs, 1, numConfigs)) {
                egl.eglTerminate(display)
                return false
            }

            if (!hasNoEglError()) {
                egl.eglTerminate(display)
                return false
            }

            // The surface is checked just before eglCreateWindowSurface, which needs a live native
            // window.
            if (!dest.isValid) {
                egl.eglTerminate(display)
                return false
            }

            surface = egl.eglCreateWindowSurface(display, configs[0], dest, null)
            if (surface == null) {
                egl.eglTerminate(display)
                return false
            }

            context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null)
            if (context == null) {
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            if (!hasNoEglError()) {
                egl.eglDestroyContext(display, context)
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            // The same surface is bound for drawing and reading; the GL calls below go to this
            // surface only while it is current.
            if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                egl.eglDestroyContext(display, context)
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            if (!hasNoEglError()) {
                egl.eglDestroyContext(display, context)
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            // Clearing to (0, 0, 0, 0) sets every pixel to transparent black.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                egl.eglDestroyContext(display, context)
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            // Swapping posts the cleared buffer to the surface; without it the clear would never
            // appear on screen.
            if (!egl.eglSwapBuffers(display, surface)) {
                egl.eglDestroyContext(display, context)
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            // Unbinding first lets the destroy calls release the context and surface, since EGL
            // defers freeing objects that are still current.
            if (!egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
                egl.eglDestroyContext(display, context)
                egl.eglDestroySurface(display, surface)
                egl.eglTerminate(display)
                return false
            }

            result = hasNoEglError()
        } catch (e: Throwable) {
            // Each handle is null-checked because the exception may come before that object was
            // created.
            if (display != null) {
                if (context != null) {
                    egl.eglDestroyContext(display, context)
                }
                if (surface != null) {
                    egl.eglDestroySurface(display, surface)
                }
                egl.eglTerminate(display)
            }
            throw e
        }

        // On the normal path, resources are released in reverse order of creation: context,
        // surface, then display.
        egl.eglDestroyContext(display, context)
        egl.eglDestroySurface(display, surface)
        egl.eglTerminate(display)
        return result
    }
}
