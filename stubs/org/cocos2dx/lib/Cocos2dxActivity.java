package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Cocos2d-x engine's activity: it shows the engine's GL view and runs no native code. */
public class Cocos2dxActivity extends Activity {
	/**
	 * Sets the bare GL view as content; Cocos2d-x also loads native code and wraps the view in a
	 * layout.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
