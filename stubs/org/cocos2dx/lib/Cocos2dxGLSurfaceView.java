package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** Stand-in for the Cocos2d-x engine's GL view: focusable, it records whether the game is paused; no renderer. */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView instance;
	/**
	 * Only this stub has this flag, set by onPause and cleared by onResume.
	 */
	public boolean paused = false;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		instance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() { return instance; }

	@Override public void onPause() { super.onPause(); paused = true; }

	@Override public void onResume() { super.onResume(); paused = false; }
}
