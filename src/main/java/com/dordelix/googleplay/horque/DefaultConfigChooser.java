/*
 * Asks EGL for an RGB565 OpenGL ES 2 config with either a 16-bit depth buffer or none, and returns
 * the first match.
 */
package com.dordelix.googleplay.horque;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class DefaultConfigChooser implements ConfigChooser {
	private final int[] attributes;

	DefaultConfigChooser(HorqueGLSurfaceView view, boolean withDepthBuffer) {
		attributes = new int[] {
			EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
			EGL10.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
			EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE };
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig[] configs = new EGLConfig[1];
		// Only one config is requested; if none matches, the slot stays null and null is returned.
		egl.eglChooseConfig(display, attributes, configs, 1, new int[1]);
		return configs[0];
	}
}
