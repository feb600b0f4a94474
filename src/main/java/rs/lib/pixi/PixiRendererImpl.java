package rs.lib.pixi;

import android.opengl.GLSurfaceView;

import app.texture.PixiRenderer;

/**
 * The renderer of a GL view; the viewport is the view's size.
 */
public final class PixiRendererImpl extends PixiRenderer {
	public final GLSurfaceView surfaceView;

	public PixiRendererImpl(GLSurfaceView surfaceView) {
		super("PixiRendererImpl");
		this.surfaceView = surfaceView;
	}

	@Override
	public int getViewportWidth() {
		return surfaceView.getWidth();
	}

	@Override
	public int getViewportHeight() {
		return surfaceView.getHeight();
	}
}
