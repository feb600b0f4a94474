package engine.gl.display;

import app.texture.BaseTexture;
import app.texture.PixiRenderer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.pixi.Stage;

/**
 * A display object that draws itself with GL. It joins the stage on the GL thread, and doGlInit
 * runs then, before doStageAdded; the renderer's frame calls doRender with the layer's model-view
 * matrix, which maps its pixels to clip space.
 */
public abstract class GlLayer extends DisplayObject {
	private boolean isGlInitialized;

	public PixiRenderer getRenderer() {
		return getStage().renderer;
	}

	public final boolean isGlInitialized() {
		return isGlInitialized;
	}

	public abstract void doGlInit();

	public abstract void doRender(float[] mvMatrix);

	/**
	 * GL objects are made first, so doStageAdded can use them.
	 */
	@Override
	protected void stageAdded() {
		doGlInit();
		isGlInitialized = true;
		super.stageAdded();
	}

	/**
	 * A layer that leaves the stage releases its GL objects in doStageRemoved, so it initializes
	 * again when it comes back.
	 */
	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		if (stage == null) {
			isGlInitialized = false;
		}
	}

	protected final void bindBaseTexture(BaseTexture texture, int filtering, int unit) {
		texture.getTextureManager().bindTexture(texture, filtering, unit);
	}
}
