/*
 * Builds the GL view and its renderer on the main thread, then, after layout, queues glStart on
 * the GL thread to load textures and assemble the scene from the stage, stage model, sky and a
 * photo landscape carrying a water layer. onDestroy tears down the touch controller and then the
 * renderer.
 */
package yo.app;

import android.app.Activity;
import android.os.Bundle;

import app.texture.BaseTexture;
import app.texture.GlFramebufferTexture;
import app.texture.TextureManager;
import rs.lib.mp.Platform;
import rs.lib.mp.pixi.Stage;
import rs.lib.pixi.PixiRendererImpl;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageTouchController;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.WaterInfo;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Shows a photo landscape with water in a GL view; touches pan, zoom and move time.
 */
public final class MainActivity extends Activity {
	YoGLSurfaceView view;
	PixiRendererImpl renderer;
	YoStage yoStage;
	WaterLayer waterLayer;
	/**
	 * This is volatile because glStart writes it on the GL thread and onDestroy reads it on the
	 * main thread.
	 */
	volatile YoStageTouchController touchController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Platform.Companion.setContext(getApplicationContext());
		view = new YoGLSurfaceView(this);
		setContentView(view);
		renderer = new PixiRendererImpl(view);
		// Textures register on the GL thread, and the stage takes the view's size once it is laid out.
		view.post(() -> renderer.getThreadController().queueEvent(this::glStart));
	}

	private void glStart() {
		TextureManager textureManager = renderer.getTextureManager();
		BaseTexture photo = textureManager.createTextureFromPath("landscape/photo.png", true, 0);
		BaseTexture waterMask = textureManager.createTextureFromPath("landscape/water_mask.png", true, 0);
		// The framebuffer texture matches the viewport, which is why glStart waits for layout;
		// before it, the view's size is zero.
		BaseTexture display = new GlFramebufferTexture(textureManager, renderer.getViewportWidth(), renderer.getViewportHeight());
		Stage stage = new Stage(renderer);
		YoStageModel stageModel = new YoStageModel();
		SkyModel skyModel = new SkyModel(stageModel);
		// The sky takes the same viewport size, so its horizon sits at half the view's height.
		skyModel.setSize(renderer.getViewportWidth(), renderer.getViewportHeight());
		LandscapeInfo info = new LandscapeInfo(new WaterInfo(new WaterManifest()));
		PhotoLandscapeView landscapeView = new PhotoLandscapeView(info, skyModel, new PhotoLand(photo));
		landscapeView.setDefaultTransform(new LandscapeTransform());
		waterLayer = new WaterLayer(landscapeView, waterMask, display);
		// The water is sized to the photo in pixels because, as a child of the landscape view, it
		// pans and scales with it.
		waterLayer.setSize(photo.getWidth(), photo.getHeight());
		landscapeView.addChild(waterLayer);
		yoStage = new YoStage(stageModel, new Landscape(landscapeView, info));
		stage.addChild(yoStage);
		// goLive runs stageModel.apply, which computes the sun and light and dispatches onChange;
		// SkyModel relays that as its own onChange.
		stageModel.momentModel.momentController.goLive();
		touchController = new YoStageTouchController(yoStage);
		touchController.start();
		// Asks for a first frame now that the scene is built.
		renderer.requestRender();
	}

	@Override
	protected void onDestroy() {
		// This is null when the activity is destroyed before glStart has run.
		if (touchController != null) {
			touchController.dispose();
		}
		renderer.dispose();
		super.onDestroy();
	}
}
