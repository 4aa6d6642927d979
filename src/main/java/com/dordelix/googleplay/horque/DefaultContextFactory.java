/*
 * Creates and destroys EGL contexts for OpenGL ES 2 that share no objects with any other context.
 */
package com.dordelix.googleplay.horque;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class DefaultContextFactory implements ContextFactory {
	DefaultContextFactory(HorqueGLSurfaceView view) {}

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// The client version attribute makes this an ES 2 context, matching the ES 2 renderable
		// type that DefaultConfigChooser requests.
		int[] attributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
	}

	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) { egl.eglDestroyContext(display, context); }
}
