/*
 * Local name for the EGL context factory that EglHelper calls through the view.
 */
package com.dordelix.googleplay.horque;

import android.opengl.GLSurfaceView;

public interface ContextFactory extends GLSurfaceView.EGLContextFactory {}
