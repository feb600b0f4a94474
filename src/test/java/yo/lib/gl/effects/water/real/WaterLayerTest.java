package yo.lib.gl.effects.water.real;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.model.weather.data.wind.Wind;
import app.texture.TextureManager;
import yo.app.Started;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.gl.stage.model.YoStageModel;

@RunWith(RobolectricTestRunner.class)
public class WaterLayerTest {
	private final Started app = Started.start();
	private final WaterLayer layer = app.waterLayer;
	private final PhotoLandscapeView view = layer.getPhotoLandscapeView();

	@After
	public void stop() {
		app.controller.destroy();
	}

	/**
	 * Renders a frame that comes the given seconds after the previous one.
	 */
	private void frame(long seconds) {
		layer.setTimeStart(layer.getTimeStart() - seconds * 1000);
		app.renderer.requestRender();
		Started.sync(app.renderer);
	}

	private void readd() {
		Started.onGl(app.renderer, () -> {
			view.removeChild(layer);
			view.addChild(layer);
			return null;
		});
	}

	private void assertWindDir(float x, float y) {
		assertEquals(x, layer.getWindDir().getX(), 0.001f);
		assertEquals(y, layer.getWindDir().getY(), 0.001f);
	}

	@Test
	public void glInitProjectsThePhotoAndNeedsIt() {
		WaterManifest manifest = layer.getManifest();
		manifest.setHorizonLevel(16f);
		// The wave frames load by their Latin-digit names under any locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		readd();
		Locale.setDefault(locale);
		frame(0);
		assertTrue(layer.isGlInitialized());
		// The 64 px photo with its horizon at row 16 and a 60 degree field of view.
		assertEquals(0.25f, manifest.getBiasY(), 1e-6f);
		assertEquals(-16.1f, manifest.getAngleX(), 0.01f);
		WaterLayer noPhoto = new WaterLayer(new PhotoLandscapeView(view.getInfo(), view.getSkyModel(), new PhotoLand(null)), null, null);
		assertThrows(IllegalStateException.class, noPhoto::doGlInit);
	}

	@Test
	public void renderMovesAndWrapsTheWavesAndBindsTheLandscape() {
		TextureManager textures = app.renderer.getTextureManager();
		// photo, water mask, display: the photo is read, not drawn.
		assertEquals(List.of(textures.getTextures().get(0)), textures.getPendingUpload());
		assertNotEquals(-1, textures.getTextures().get(1).getGlTextureName());
		assertNotEquals(-1, textures.getTextures().get(2).getGlTextureName());

		// A day-long pause between two frames.
		frame(100000);
		float[] offset = layer.getWindOffset().getValues();
		float[] time = layer.getTime().getValues();
		for (int i = 0; i < 2; i++) {
			assertTrue(time[i] >= 0f && time[i] < 1f);
			assertTrue(Math.abs(offset[i]) <= 27f);
			assertTrue(Math.abs(offset[i + 2]) <= 1f);
		}
	}

	@Test
	public void reflectsTheSkyWhileOnTheStage() {
		YoStageModel model = app.yoStage.stageModel;
		Wind wind = model.getWeather().wind;
		Started.onGl(app.renderer, () -> {
			wind.direction.setValue(0f);
			// Midnight: the ambient light tints the water.
			model.momentModel.momentController.setInstantLocalTimeMs(0);
			assertWindDir(0.447f, -0.894f);
			wind.direction.setValue(Float.NaN);
			model.apply();
			assertWindDir(0.447f, -0.894f);
			view.removeChild(layer);
			wind.direction.setValue(90f);
			wind.speed.setValue(10f);
			model.apply();
			assertWindDir(0.447f, -0.894f);
			return null;
		});
		assertArrayEquals(new float[]{0.4f, 0.5f, 0.55f, 1f}, layer.getManifest().getColor(), 0f);
		// A disc wholly below the skyline (row 32) does not shine; one wholly above shines whole.
		assertEquals(0f, view.getSunShineThroughLevel(10, 50, 5), 0f);
		assertEquals(1f, view.getSunShineThroughLevel(10, 10, 5), 0f);
	}

	@Test
	public void windRules() {
		layer.setWindDirection(0f);
		assertWindDir(0.447f, -0.894f);
		layer.setWindDirection(-45f);
		assertWindDir(-0.863f, -0.505f);

		layer.setWindSpeed(-10f);
		frame(100);
		// Against the wind direction.
		float[] offset = layer.getWindOffset().getValues();
		assertTrue(offset[0] > 10f);
		// The offset adds up frame by frame: 0.6125 * 100 / 80 * 0.25 * 0.863 per second.
		float before = offset[0];
		frame(1);
		assertEquals(before + 0.165f, offset[0], 0.01f);
		float[] time = layer.getTime().getValues();
		before = time[1];
		layer.setWindSpeed(100f);
		frame(10);
		// The factor is capped at 1: water speed 0.05 * 1.2.
		assertEquals(0.6f, (time[1] - before + 1f) % 1f, 0.05f);
		WaterManifest manifest = layer.getManifest();
		assertEquals(1f, manifest.getWindSpeed(), 0f);
		assertEquals(0.05f, manifest.getWaterSpeed(), 0f);
	}
}
