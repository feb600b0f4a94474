/*
 * Robolectric tests of the renderer's TextureManager, with GLES20 and GLUtils shadowed to record
 * upload heights, deleted names and sub-image writes. Each test starts a fresh app, runs texture
 * work on the GL thread through Started.onGl, and drives frames with requestRender followed by
 * Started.sync. Errors are checked in the "yo" log tag.
 */
package app.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

import rs.lib.mp.event.EventListener;
import rs.lib.pixi.PixiRendererImpl;
import yo.app.Started;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureManagerTest.RecordingGles.class, TextureManagerTest.RecordingGlUtils.class})
public class TextureManagerTest {
	/** Robolectric's GLES20 that also records deleted texture names and the heights of texture storage. */
	@Implements(GLES20.class)
	public static class RecordingGles extends ShadowGLES20 {
		/**
		 * These lists are static so the shadow's static methods can reach them; they are shared
		 * across tests and cleared in start().
		 */
		static final List<Integer> deleted = new ArrayList<>();
		static final List<Integer> heights = new ArrayList<>();

		@Implementation
		protected static void glTexImage2D(int target, int level, int format, int width, int height, int border,
				int pixelFormat, int type, Buffer pixels) {
			// Only the height is kept, so the tests can check how extra height changes storage
			// size.
			heights.add(height);
		}

		@Implementation
		protected static void glDeleteTextures(int n, int[] names, int offset) {
			// Only names[offset] is recorded, the first of the n names passed.
			deleted.add(names[offset]);
		}
	}

	/** GLUtils that counts the sub-images written. */
	@Implements(GLUtils.class)
	public static class RecordingGlUtils {
		static int subImages;

		@Implementation
		protected static void texSubImage2D(int target, int level, int x, int y, Bitmap bitmap, int format, int type) {
			subImages++;
		}
	}

	private Started app;
	private TextureManager manager;

	@Before
	public void start() {
		RecordingGles.deleted.clear();
		RecordingGles.heights.clear();
		RecordingGlUtils.subImages = 0;
		// A new app for each test gives it its own renderer and texture manager.
		app = Started.start();
		manager = app.renderer.getTextureManager();
	}

	@After
	public void stop() {
		app.controller.destroy();
	}

	private void onGl(Runnable work) {
		// Started.onGl takes a value-returning callable, so this wrapper returns null to adapt a
		// Runnable.
		Started.onGl(app.renderer, () -> {
			work.run();
			return null;
		});
	}

	private BaseTexture photo() {
		return Started.onGl(app.renderer, () -> manager.createTextureFromPath("landscape/photo.png", true, 0));
	}

	private void frame() {
		app.renderer.requestRender();
		// sync waits for the GL thread, so work done during the requested frame, such as deferred
		// deletes, is visible afterwards.
		Started.sync(app.renderer);
	}

	private static boolean reported(String text) {
		// Only error-level entries are searched, so a warning with the same text does not count.
		return ShadowLog.getLogsForTag("yo").stream().anyMatch(item -> item.type == Log.ERROR && item.msg.contains(text));
	}

	@Test
	public void makesTexturesThatAwaitUpload() {
		BaseTexture[] made = Started.onGl(app.renderer, () -> new BaseTexture[] {manager.createEmptyTexture(),
				manager.createTextureFromResource(app.view.getContext(), android.R.drawable.star_on, 0),
				manager.createTextureFromPath("landscape/photo.png", true, 0)});
		assertNull(made[0].getPixelBuffer());
		assertEquals(BitmapFactory.decodeResource(app.view.getResources(), android.R.drawable.star_on).getWidth(),
				made[1].getPixelBuffer().getWidth());
		// The photo's sky is clear and its land starts at row 32.
		ByteBuffer pixels = (ByteBuffer) made[2].getPixelBuffer().getData();
		// Pixel 0 is zero, while the first pixel of row 32 in a 64-pixel-wide RGBA image, at byte
		// 32*64*4 = 8192, is not.
		assertEquals(0, pixels.getInt(0));
		assertNotEquals(0, pixels.getInt(32 * 64 * 4));
		// All three textures, the empty one included, wait in the pending-upload set until they
		// are bound.
		assertTrue(manager.getPendingUpload().containsAll(Arrays.asList(made)));
		// Registering an already registered texture throws a RuntimeException that reaches the
		// caller of onGl.
		assertThrows(RuntimeException.class, () -> onGl(() -> manager.registerTexture(made[0])));

		// A renderer that is disposed before use still hands out textures, but it does not
		// register them and it logs an error.
		PixiRendererImpl disposed = new PixiRendererImpl(app.view);
		disposed.dispose();
		BaseTexture skipped = disposed.getTextureManager().createEmptyTexture();
		assertFalse(disposed.getTextureManager().isRegistered(skipped));
		assertTrue(reported("already disposed"));
	}

	@Test
	public void bindsAndUploadsOnTheGlThread() {
		BaseTexture texture = photo();
		double used = manager.getUsedMegabytes();
		assertTrue(Started.onGl(app.renderer, () -> manager.bindTexture(texture, 1, 0)));
		assertNotEquals(-1, texture.getGlTextureName());
		assertFalse(manager.getPendingUpload().contains(texture));
		// Upload adds 64*64*4 = 16384 bytes, which is 0.015625 MB, and then drops the pixel
		// buffer.
		assertEquals(used + 64 * 64 * 4 / 1048576.0, manager.getUsedMegabytes(), 1e-9);
		assertNull(texture.getPixelBuffer());
		// The bind on the GL thread logs no thread complaint, unlike the off-thread bind in the
		// next test.
		assertFalse(reported("not expected"));

		GlFramebufferTexture target = Started.onGl(app.renderer, () -> new GlFramebufferTexture(manager, 8, 8));
		BaseTexture empty = Started.onGl(app.renderer, manager::createEmptyTexture);
		onGl(() -> manager.bindTexture(target, 1, 0));
		// Binding a framebuffer texture also creates its framebuffer.
		assertNotEquals(-1, target.framebuffer);
		// An empty texture has no pixels, so the bind returns false and no GL name is assigned.
		assertFalse(Started.onGl(app.renderer, () -> manager.bindTexture(empty, 1, 0)));
		assertEquals(-1, empty.getGlTextureName());
	}

	@Test
	public void releasesPixelsByMemoryPolicyAndUploadsIntoExtraHeight() {
		// With keepPixelBuffers on, pixels survive upload unless the memory policy, 2 here,
		// releases them.
		app.renderer.keepPixelBuffers = true;
		BaseTexture kept = photo();
		BaseTexture released = photo();
		kept.setExtraHeight(128);
		released.setExtraHeight(32);
		released.setMemoryPolicy(2);
		int uploads = RecordingGles.heights.size();
		// Off the GL thread the bind is logged and still done.
		manager.bindTexture(kept, 1, 0);
		manager.bindTexture(released, 1, 0);
		// The heights are 128 and 64: an extra height of 128 enlarges the storage, while 32 is
		// under the photo's 64 rows and is ignored with an error.
		assertEquals(Arrays.asList(128, 64), RecordingGles.heights.subList(uploads, uploads + 2));
		assertTrue(reported("not expected"));
		assertNotEquals(-1, kept.getGlTextureName());
		assertNotNull(kept.getPixelBuffer());
		assertNull(released.getPixelBuffer());
		assertTrue(reported("extraHeight < height"));
	}

	@Test
	public void releasesAndUnregistersTextures() {
		BaseTexture texture = photo();
		GlFramebufferTexture target = Started.onGl(app.renderer, () -> new GlFramebufferTexture(manager, 8, 8));
		onGl(() -> manager.bindTexture(target, 1, 0));
		int name = target.getGlTextureName();
		// Release clears the framebuffer and GL name at once and queues the texture for upload
		// again, but the GL delete waits for the next frame.
		onGl(() -> manager.releaseTexture(target));
		assertEquals(-1, target.framebuffer);
		assertEquals(-1, target.getGlTextureName());
		assertTrue(manager.getPendingUpload().contains(target));
		assertFalse(RecordingGles.deleted.contains(name));
		frame();
		assertTrue(RecordingGles.deleted.contains(name));

		onGl(() -> manager.bindTexture(texture, 1, 0));
		double used = manager.getUsedMegabytes();
		// dispose unregisters the texture and subtracts its 16384 bytes at once; its old name is
		// deleted in the next frame.
		onGl(texture::dispose);
		assertEquals(used - 64 * 64 * 4 / 1048576.0, manager.getUsedMegabytes(), 1e-9);
		assertFalse(manager.isRegistered(texture));
		frame();
		assertTrue(RecordingGles.deleted.contains(texture.getGlTextureName()));

		onGl(() -> manager.bindTexture(target, 1, 0));
		int forgotten = target.getGlTextureName();
		onGl(() -> manager.releaseTexture(target));
		// reset drops every texture and the queued deletion, so the name just released is never
		// deleted.
		manager.reset();
		frame();
		assertFalse(RecordingGles.deleted.contains(forgotten));
		assertTrue(manager.getTextures().isEmpty());
		assertTrue(manager.getPendingUpload().isEmpty());
	}

	@Test
	public void reloadsTexturesAfterContextLoss() {
		BaseTexture texture = photo();
		onGl(() -> manager.bindTexture(texture, 1, 0));
		List<Object> changes = new ArrayList<>();
		manager.changeSignal.add((EventListener<Object>) changes::add);
		// Invalidation fires changeSignal once and sends every texture back to pending upload,
		// with no GL name and no memory counted.
		onGl(manager::invalidateTextures);
		assertEquals(1, changes.size());
		assertEquals(manager.getTextures(), manager.getPendingUpload());
		for (BaseTexture item : manager.getTextures()) {
			assertEquals(-1, item.getGlTextureName());
		}
		// The photo keeps its 64-row pixel buffer, so it can be uploaded again.
		assertEquals(64, texture.getPixelBuffer().getHeight());
		assertEquals(0, manager.getUsedMegabytes(), 0);
	}

	@Test
	public void updatesSubBitmapInTheNextFrame() {
		BaseTexture texture = photo();
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// This is called off the GL thread, and the write is deferred to the next frame.
		manager.updateSubBitmap(texture, 0, 0, bitmap);
		// sync alone runs no frame, so the texture is still unbound.
		Started.sync(app.renderer);
		assertEquals(-1, texture.getGlTextureName());
		frame();
		// The frame binds the texture before writing the sub-image.
		assertNotEquals(-1, texture.getGlTextureName());
		assertFalse(manager.getPendingUpload().contains(texture));
		// A texture with no pixels yet can't be bound, so nothing is written.
		BaseTexture empty = Started.onGl(app.renderer, manager::createEmptyTexture);
		manager.updateSubBitmap(empty, 0, 0, bitmap);
		frame();
		// Only the photo's write happened, because the empty texture's write was skipped.
		assertEquals(1, RecordingGlUtils.subImages);

		onGl(texture::dispose);
		// Updating a disposed texture throws at once, on the calling thread.
		assertThrows(IllegalStateException.class, () -> manager.updateSubBitmap(texture, 0, 0, bitmap));
	}
}
