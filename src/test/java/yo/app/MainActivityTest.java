package yo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.texture.TextureManager;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.stage.model.MomentModel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsTheStageAndRoutesTouches() {
		Started app = Started.start();
		WaterLayer water = app.waterLayer;
		assertTrue(water.isGlInitialized());
		// The first frame has the start's sky: the air colour 0xffb0c4de and the sun.
		float[] fog = (float[]) Started.field(water, "fogParams");
		assertArrayEquals(new float[]{0xb0 / 255f, 0xc4 / 255f, 0xde / 255f}, Arrays.copyOf(fog, 3), 0);
		assertTrue(((float[]) Started.field(water, "sunParams"))[2] > 0);
		// The water takes the 64x64 photo's size.
		assertEquals(64f, Started.field(water, "width"));
		assertEquals(64f, Started.field(water, "height"));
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
