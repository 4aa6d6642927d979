/*
 * A SurfaceView that passes its surface lifecycle and the activity's pause and resume on to a
 * dedicated GL rendering thread. setRenderer fills in default EGL config, context and
 * window-surface factories for any not yet set, then creates and starts that thread. The factory
 * setters work only before setRenderer, and a second setRenderer throws. The holder callbacks call
 * glThread directly, so setRenderer must run before the surface is created.
 */
package com.dordelix.googleplay.horque;

import android.content.Context;
import android.opengl.GLSurfaceView.Renderer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class HorqueGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
     	
	/**
	 * Static, so one manager is shared by every view instance and its thread.
	 */
	static final GLThreadManager threadManager = new GLThreadManager();
    GLThread glThread;
	ContextFactory contextFactory;
	ConfigChooser configChooser;
	WindowSurfaceFactory windowSurfaceFactory;
	EglHelper eglWrapper;
	int debugFlags;
	boolean preserveContext = true;
	
	public HorqueGLSurfaceView(Context context) {
		super(context);
		setupCallbacks();
	}
	
	public HorqueGLSurfaceView(Context context, AttributeSet attr) {
		super(context, attr);
		setupCallbacks();
	}
	
	private void setupCallbacks() { getHolder().addCallback(this); }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		glThread.onSurfaceSizeChanged(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) { glThread.onSurfaceCreated(); }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { glThread.onSurfaceDestroyed(); }
	
	public void pauseRendering() { glThread.pauseRendering(); }
	public void resumeRendering() { glThread.resumeRendering(); }
	
	/**
	 * Detaching from the window asks the rendering thread to exit.
	 */
	@Override
	protected void onDetachedFromWindow() { super.onDetachedFromWindow(); glThread.requestExit(); }
	
	public void setRenderer(Renderer renderer) {
		checkRendererNotSet();
		if (configChooser == null) { configChooser = new DefaultConfigChooser(this, true); }
		if (contextFactory == null) { contextFactory = new DefaultContextFactory(this); }
		if (windowSurfaceFactory == null) { windowSurfaceFactory = new DefaultWindowSurfaceFactory(); }
		// The thread is created only after all three factories are set, because the defaults above
		// fill any gaps first.
		glThread = new GLThread(this, renderer);
		glThread.start();
	}
	
	public void setEGLContextFactory(ContextFactory factory) {
		checkRendererNotSet();
		contextFactory = factory;
	}
	
	public void setEGLConfigChooser(ConfigChooser chooser) {
		checkRendererNotSet();
		configChooser = chooser;
	}
	
	/**
	 * Once the thread exists, configuration is fixed; any later setter call throws
	 * IllegalStateException.
	 */
	private void checkRendererNotSet() {
		if (glThread != null) {
			throw new IllegalStateException("setRenderer has already been called for this instance.");
		}
	}
}
