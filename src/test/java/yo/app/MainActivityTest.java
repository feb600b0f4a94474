package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.texture.TextureManager;
import yo.lib.gl.stage.model.MomentModel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsTheStageAndRoutesTouches() {
		Started app = Started.start();
		assertTrue(app.waterLayer.isGlInitialized());
		TextureManager textures = app.renderer.getTextureManager();
		assertEquals(3, textures.getTextures().size());
		// The photo is read by the water, not drawn, so only the water's textures were bound.
		assertEquals(1, textures.getPendingUpload().size());

		MomentModel.Moment moment = app.yoStage.stageModel.momentModel.momentController.getMoment();
		long before = moment.getLocalTimeMs();
		app.touch(MotionEvent.ACTION_DOWN, 100, 200);
		app.touch(MotionEvent.ACTION_MOVE, 200, 200);
		app.touch(MotionEvent.ACTION_UP, 200, 200);
		assertNotEquals(before, moment.getLocalTimeMs(), 60000);

		app.controller.destroy();
		assertTrue(app.renderer.isDisposed());
	}
}
