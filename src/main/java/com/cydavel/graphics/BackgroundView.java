package com.cydavel.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A tiny GL surface the login and register screens add at 1x1 px. When its GL context comes up it
 * records the renderer name, which the login and register requests send as "GPU". Until then (or
 * where there is no GL at all) the field stays empty.
 */
public class BackgroundView extends GLSurfaceView {

	public static String gpuInfo = "";

	public BackgroundView(Context context) {
		this(context, null);
	}

	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				String renderer = gl.glGetString(GL10.GL_RENDERER);
				if (renderer != null) {
					gpuInfo = renderer;
				}
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			@Override
			public void onDrawFrame(GL10 gl) {
			}
		});
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
