/*
 * Game surface that acts as its own renderer. It forwards surface creation, size changes and
 * touches to the native engine as messages, and renders natively only when the game is ready and
 * the native lock can be taken without waiting.
 */
package com.dordelix.googleplay.horque;

import android.content.Context;
import android.opengl.GLSurfaceView.Renderer;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends HorqueGLSurfaceView implements Renderer {
	public GameView(Context context) {
		super(context);
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) { NativeBindings.SendNativeMessage("SURFACE_CREATED"); }

	public void onSurfaceChanged(GL10 gl, int width, int height) { NativeBindings.SendNativeMessage("SURFACE_CHANGED", width, height); }

	public void onDrawFrame(GL10 gl) {
		// If the lock is not free, the frame draws nothing and the thread still swaps.
		if (HorqueActivity.isReady() && HorqueActivity.tryLockNative()) {
			NativeBindings.Render();
			HorqueActivity.unlockNative();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int first = event.getActionIndex();
		// Move and cancel report every pointer; other actions report only the pointer at the
		// action index, so a second finger's POINTER_DOWN sends one TOUCH_BEGAN for index 1. Up,
		// pointer up and cancel all become TOUCH_ENDED.
		int last = (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) ? event.getPointerCount() - 1 : first;
		String message = "TOUCH_ENDED";
		if (action == MotionEvent.ACTION_MOVE) {
			message = "TOUCH_MOVED";
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			message = "TOUCH_BEGAN";
		}
		for (int i = first; i <= last; ++i) {
			NativeBindings.SendNativeMessage(message, event.getPointerId(i), event.getX(i), event.getY(i));
		}
		return true;
	}
}
