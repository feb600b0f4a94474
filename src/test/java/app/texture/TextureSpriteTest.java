/*
 * Checks TextureSprite against the 64x64 landscape photo in a freshly started app: quad size and
 * vertex layout, aspect-kept resizing, and hit testing through offset and scaled parents. It also
 * checks the texture hack scale, filtering shared through one texture, per-vertex and inherited
 * colour transforms, and the error raised for a disposed texture. Sprites are built and attached
 * on the GL thread through Started.onGl. Checks that depend on a rendered frame request one and
 * then sync the main looper with the GL thread.
 */
package app.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.pixi.Stage;
import yo.app.Started;

@RunWith(RobolectricTestRunner.class)
public class TextureSpriteTest {
	private Started app;
	private Stage stage;

	/**
	 * A new app starts before each test and is destroyed after it, so sprites added to the stage
	 * do not carry over between tests.
	 */
	@Before
	public void start() {
		app = Started.start();
		stage = app.yoStage.getStage();
	}

	@After
	public void stop() {
		app.controller.destroy();
	}

	/**
	 * Loads the photo through the renderer's texture manager and places a sprite at a uniform
	 * scale under parent; every caller here runs it inside Started.onGl.
	 */
	private TextureSprite addSprite(Container parent, float x, float y, float scale) {
		BaseTexture photo = app.renderer.getTextureManager().createTextureFromPath("landscape/photo.png", true, 0);
		TextureSprite sprite = new TextureSprite(new TextureHandle(photo));
		sprite.setX(x);
		sprite.setY(y);
		sprite.setScaleX(scale);
		sprite.setScaleY(scale);
		parent.addChild(sprite);
		return sprite;
	}

	@Test
	public void sizesAndPlacesTheQuad() {
		TextureSprite sprite = Started.onGl(app.renderer, () -> addSprite(stage, 0, 0, 1));
		sprite.setScaleX(-2);
		// The width is the 64 px photo times the magnitude of scale -2, so 128; the height keeps
		// scale 1, so 64.
		assertEquals(128, sprite.getWidth(), 0);
		assertEquals(64, sprite.getHeight(), 0);
		sprite.setSize(10, 20);
		// Vertices are four x, y pairs going around the quad from the origin, so setSize(10, 20)
		// gives (0,0), (10,0), (10,20), (0,20).
		assertArrayEquals(new float[]{0, 0, 10, 0, 10, 20, 0, 20}, sprite.getVertices(), 0);
		// Index 2 is the third pair, the corner opposite the origin, and only that pair changes.
		sprite.setVertexPosition(2, 7, 8);
		assertArrayEquals(new float[]{0, 0, 10, 0, 7, 8, 0, 20}, sprite.getVertices(), 0);
		// setHeight rebuilds the whole quad: the moved vertex is gone and the width returns to the
		// 128 of getWidth.
		sprite.setHeight(30);
		assertArrayEquals(new float[]{0, 0, 128, 0, 128, 30, 0, 30}, sprite.getVertices(), 0);
		// setWidth rebuilds it the same way and keeps the height of 64.
		sprite.setWidth(40);
		assertArrayEquals(new float[]{0, 0, 40, 0, 40, 64, 0, 64}, sprite.getVertices(), 0);
		Rectangle size = sprite.getTexture().getSize();
		size.setWidth(1);
		size.setHeight(1);
		assertEquals(64, size.getWidth(), 0);
		assertEquals(64, size.getHeight(), 0);
	}

	@Test
	public void keepAspectRatioScalesTheHeightWithTheWidth() {
		TextureSprite sprite = Started.onGl(app.renderer, () -> addSprite(stage, 0, 0, 1));
		sprite.setScaleY(0.5f);
		sprite.setKeepAspectRatio(true);
		// With keep-aspect-ratio on, a width of 128, twice the photo's 64, is expected to give a
		// height of 64 rather than the 32 that scale 0.5 alone gives.
		sprite.setWidth(128);
		assertArrayEquals(new float[]{0, 0, 128, 0, 128, 64, 0, 64}, sprite.getVertices(), 0);
	}

	@Test
	public void hitTestFindsTheTopMostSpriteUnderThePoint() {
		// The group shifts its children 100 px right, so bottom covers stage x 100 to 164 and y
		// 100 to 164, and top, added later at half scale, covers x 150 to 182 and y 100 to 132 and
		// lies above bottom where they overlap.
		TextureSprite[] sprites = Started.onGl(app.renderer, () -> {
			Container group = new Container();
			group.setX(100);
			stage.addChild(group);
			TextureSprite bottom = addSprite(group, 0, 100, 1);
			TextureSprite top = addSprite(group, 50, 100, 0.5f);
			// cover spans every point tested, yet the expected results are only sprites or null.
			Container cover = new Container();
			cover.setHitRect(new Rectangle(0, 0, 1000, 1000));
			stage.addChild(cover);
			return new TextureSprite[]{bottom, top};
		});
		assertSame(sprites[0], hitTest(120, 110));
		assertSame(sprites[1], hitTest(155, 110));
		// Local coordinates are unscaled: 20 stage pixels into the half-size sprite is 40 of its 64.
		assertSame(sprites[1], hitTest(170, 110));
		// x 100 is bottom's left edge and x 182 is top's right edge; both are expected to miss.
		assertNull(hitTest(100, 110));
		assertNull(hitTest(182, 110));
		// The hit rect is in unscaled local coordinates: stage (152, 102) maps to local (4, 4),
		// inside 2..12, while (170, 110) maps to (40, 20), outside it and past bottom's right
		// edge.
		sprites[1].setHitRect(new Rectangle(2, 2, 10, 10));
		assertSame(sprites[1], hitTest(152, 102));
		assertNull(hitTest(170, 110));
		// Local x 2 lies on the rect's left edge, which misses, so the point falls through to
		// bottom.
		assertSame(sprites[0], hitTest(151, 102));
	}

	/**
	 * Runs the stage's hit test on the GL thread and returns the object found, or null.
	 */
	private Object hitTest(float x, float y) {
		return Started.onGl(app.renderer, () -> stage.interactionManager.hitTest(x, y));
	}

	@Test
	public void setTextureAppliesHackScaleAndFilteringFallsBack() {
		TextureSprite[] sprites = Started.onGl(app.renderer, () -> new TextureSprite[]{addSprite(stage, 0, 0, 1), addSprite(stage, 0, 0, 1)});
		TextureSprite sprite = sprites[0];
		TextureHandle scaled = Started.onGl(app.renderer, () -> {
			BaseTexture texture = app.renderer.getTextureManager().createTextureFromPath("landscape/photo.png", true, 0);
			texture.setHackScale(2);
			return new TextureHandle(texture);
		});
		// A texture with hack scale 2 sets both scales to 2 on a sprite at scale 1; once the
		// sprite has scale -2, setting the texture again is expected to leave -2.
		sprite.setTexture(scaled);
		assertEquals(2, sprite.getScaleX(), 0);
		assertEquals(2, sprite.getScaleY(), 0);
		sprite.setScaleX(-2);
		sprite.setTexture(scaled);
		assertEquals(-2, sprite.getScaleX(), 0);
		// The constructor flag true makes the sprite ignore the hack scale, so its scale stays 1.
		TextureSprite ignoring = new TextureSprite(sprites[1].getTexture(), true);
		ignoring.setTexture(scaled);
		assertEquals(1, ignoring.getScaleX(), 0);

		TextureSprite other = sprites[1];
		// Sprites start with nearest filtering; other shares its texture with bilinear, and after
		// bilinear is drawn in a frame, other is expected to report bilinear too.
		assertEquals(TextureSprite.FILTER_NEAREST, other.getFiltering());
		TextureSprite bilinear = new TextureSprite(other.getTexture());
		bilinear.setFiltering(TextureSprite.FILTER_BILINEAR);
		Started.onGl(app.renderer, () -> {
			stage.addChild(bilinear);
			return null;
		});
		app.renderer.requestRender();
		Started.sync(app.renderer);
		assertEquals(TextureSprite.FILTER_BILINEAR, other.getFiltering());
	}

	@Test
	public void colorsAndCombinesColorTransforms() {
		Container group = new Container();
		TextureSprite sprite = Started.onGl(app.renderer, () -> {
			stage.addChild(group);
			return addSprite(group, 0, 0, 1);
		});
		// The colour is ARGB: 0x12FF8000 gives red 1, green 128/255 and blue 0, and the alpha
		// comes out as 1; the colour replaces the vertex's earlier transform, so all 16 cover
		// values stay 0.
		sprite.setVertexColorTransform(1, new float[]{1, 1, 1, 1, 0.5f, 0.5f, 0.5f, 0.5f});
		sprite.setVertexColor(1, 0x12FF8000);
		assertArrayEquals(new float[]{1, 1, 1, 1, 1, 128 / 255f, 0, 1}, Arrays.copyOf(sprite.getLights(), 8), 0);
		assertArrayEquals(new float[16], sprite.getCovers(), 0);

		// After a frame, each vertex's lights are the product of the group's and the sprite's
		// multipliers, 0.5 * 0.5 = 0.25 and 1 * 0.5 = 0.5, while the expected cover is the
		// sprite's own 0.2; the frame also clears the invalid flag.
		group.setColorTransform(new float[]{0.5f, 1, 1, 1, 0.1f, 0, 0, 0});
		sprite.setColorTransform(new float[]{0.5f, 0.5f, 1, 1, 0.2f, 0, 0, 0});
		app.renderer.requestRender();
		Started.sync(app.renderer);
		assertFalse(sprite.isColorTransformInvalid);
		for (int i = 0; i < 16; i += 4) {
			assertArrayEquals(new float[]{0.25f, 0.5f, 1, 1}, Arrays.copyOfRange(sprite.getLights(), i, i + 4), 1e-6f);
			assertArrayEquals(new float[]{0.2f, 0, 0, 0}, Arrays.copyOfRange(sprite.getCovers(), i, i + 4), 1e-6f);
		}
		// A sprite added under the tinted group takes the group's tint.
		TextureSprite added = Started.onGl(app.renderer, () -> addSprite(group, 0, 0, 1));
		app.renderer.requestRender();
		Started.sync(app.renderer);
		assertArrayEquals(new float[]{0.5f, 1, 1, 1}, Arrays.copyOf(added.getLights(), 4), 0);
		assertArrayEquals(new float[]{0.1f, 0, 0, 0}, Arrays.copyOf(added.getCovers(), 4), 0);
	}

	@Test
	public void addingASpriteOfAnUnregisteredTextureThrows() {
		// Disposing the photo before its sprite is added makes addChild throw, and onGl rethrows
		// that RuntimeException here; the message is expected to give the path and disposed state,
		// then list the registered textures, including the app's own photo at index 0 by its hash.
		RuntimeException e = assertThrows(RuntimeException.class, () -> Started.onGl(app.renderer, () -> {
			BaseTexture photo = app.renderer.getTextureManager().createTextureFromPath("landscape/photo.png", true, 0);
			photo.dispose();
			stage.addChild(new TextureSprite(new TextureHandle(photo)));
			return null;
		}));
		BaseTexture appPhoto = app.renderer.getTextureManager().getTextures().get(0);
		assertTrue(e.getMessage(), e.getMessage().startsWith("texture is not registered, texture.path=landscape/photo.png, disposed=true, baseTexture="));
		assertTrue(e.getMessage(), e.getMessage().contains("\ntextures...\ntexture, path=landscape/photo.png, hash=" + appPhoto.hashCode() + "\n"));
	}
}
