/*
 * Local name for the EGL config chooser that EglHelper calls through the view.
 */
package com.dordelix.googleplay.horque;

import android.opengl.GLSurfaceView;

public interface ConfigChooser extends GLSurfaceView.EGLConfigChooser {}
