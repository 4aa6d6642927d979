/*
 * Creates and destroys EGL window surfaces, passing the native window through with no attribute
 * list.
 */
package com.dordelix.googleplay.horque;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements WindowSurfaceFactory {
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		// EglHelper passes the view's SurfaceHolder as nativeWindow.
		return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	}

	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) { egl.eglDestroySurface(display, surface); }
}
