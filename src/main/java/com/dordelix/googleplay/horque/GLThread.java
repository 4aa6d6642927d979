/*
 * Render loop on its own thread. Under the shared manager lock it sleeps while paused, without a
 * surface, or with zero width; then, outside the lock, it sets up EGL as needed, calls the
 * renderer and swaps. UI-side calls go through change(), which wakes the loop and, for a pause or
 * a lost surface, waits until the loop has released the surface. An exit request or interrupt ends
 * the loop and tears down EGL.
 */
package com.dordelix.googleplay.horque;

import android.opengl.GLSurfaceView.Renderer;

import javax.microedition.khronos.opengles.GL10;

class GLThread extends Thread {
	private final GLThreadManager manager = HorqueGLSurfaceView.threadManager;
	private final HorqueGLSurfaceView view;
	private final Renderer renderer;
	/**
	 * surfaceHeld is true while the loop draws outside the lock; exited lets waiting callers stop
	 * once the thread is gone.
	 */
	private boolean exitRequested, exited, paused, hasSurface, surfaceHeld, sizeChanged;
	private int width, height;

	GLThread(HorqueGLSurfaceView view, Renderer renderer) {
		this.view = view;
		this.renderer = renderer;
	}

	@Override
	public void run() {
		EglHelper egl = view.eglWrapper = new EglHelper(view);
		try {
			while (true) {
				boolean changed;
				int w, h;
				synchronized (manager) {
					while (!exitRequested && (paused || !hasSurface || width == 0)) {
						egl.destroySurface();
						// When paused without preserveContext, the context and display go too, so
						// resuming rebuilds them and calls onSurfaceCreated again.
						if (paused && !view.preserveContext) egl.finish();
						surfaceHeld = false;
						manager.notifyAll();
						manager.wait();
					}
					// Checked after the wait, so an exit request wins even while paused or without
					// a surface.
					if (exitRequested) return;
					changed = sizeChanged;
					sizeChanged = false;
					w = width;
					h = height;
					surfaceHeld = true;
				}
				// A null context means EGL was started fresh, on the first frame or after a pause
				// dropped it, so the renderer gets onSurfaceCreated and then onSurfaceChanged with
				// the current size.
				boolean created = egl.context == null;
				if (created) egl.start();
				if (egl.surface == null) egl.createSurface();
				GL10 gl = (GL10)egl.context.getGL();
				if (created) renderer.onSurfaceCreated(gl, egl.config);
				if (created || changed) renderer.onSurfaceChanged(gl, w, h);
				renderer.onDrawFrame(gl);
				egl.swap();
			}
		} catch (InterruptedException e) {
		} finally {
			synchronized (manager) {
				exited = true;
				manager.notifyAll();
				// Runs under the lock, so no change() caller sees the state mid-teardown.
				egl.finish();
			}
		}
	}

	void onSurfaceCreated() { change(() -> hasSurface = true); }
	void onSurfaceDestroyed() { change(() -> hasSurface = false); }
	void pauseRendering() { change(() -> paused = true); }
	void resumeRendering() { change(() -> paused = false); }
	void requestExit() { change(() -> exitRequested = true); }

	void onSurfaceSizeChanged(int width, int height) {
		change(() -> {
			this.width = width;
			this.height = height;
			sizeChanged = true;
		});
	}

	// Applies a change, then waits while the render thread still draws on a paused or gone surface
	private void change(Runnable change) {
		synchronized (manager) {
			change.run();
			manager.notifyAll();
			while (surfaceHeld && !exited && (paused || !hasSurface)) {
				try {
					manager.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, without the surface having been released.
					return;
				}
			}
		}
	}
}
