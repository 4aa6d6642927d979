/*
 * Holds one EGL display, config, context and surface for the view's render thread, each built
 * through the view's chooser and factories. start must run before createSurface and swap.
 * destroySurface releases only the surface, so a new one can reuse the context, while finish also
 * destroys the context and terminates the display. finish and destroySurface can run repeatedly,
 * because each clears what it has released.
 */
package com.dordelix.googleplay.horque;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class EglHelper {
	private final HorqueGLSurfaceView view;
	private EGL10 egl;
	private EGLDisplay display;
	EGLConfig config;
	EGLContext context;
	EGLSurface surface;

	EglHelper(HorqueGLSurfaceView view) { this.view = view; }

	void start() {
		egl = (EGL10)EGLContext.getEGL();
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		config = view.configChooser.chooseConfig(egl, display);
		context = view.contextFactory.createContext(egl, display, config);
	}

	void createSurface() {
		surface = view.windowSurfaceFactory.createWindowSurface(egl, display, config, view.getHolder());
		// Making the surface current binds the context to the calling thread, so drawing and swap
		// must stay on that thread.
		egl.eglMakeCurrent(display, surface, surface, context);
	}

	void swap() { egl.eglSwapBuffers(display, surface); }

	void destroySurface() {
		if (surface != null) {
			// The surface is unbound from the context before it is destroyed.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			view.windowSurfaceFactory.destroySurface(egl, display, surface);
			surface = null;
		}
	}

	void finish() {
		destroySurface();
		if (context != null) {
			view.contextFactory.destroyContext(egl, display, context);
			context = null;
		}
		if (display != null) {
			egl.eglTerminate(display);
			display = null;
		}
	}
}
