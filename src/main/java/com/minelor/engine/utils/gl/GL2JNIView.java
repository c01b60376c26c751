package com.minelor.engine.utils.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The engine's own GL surface, used when the game renders without Unity. The game activity keeps
 * one in mGLView when it exists and queues game-thread work on it.
 */
public class GL2JNIView extends GLSurfaceView {

	public GL2JNIView(Context context) {
		super(context);
	}
}
