package com.dordelix.googleplay.horque;

import android.opengl.GLSurfaceView;

public interface WindowSurfaceFactory extends GLSurfaceView.EGLWindowSurfaceFactory {}
