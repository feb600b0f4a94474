/*
 * Draws a texture handle as a four-vertex quad and holds per-vertex position and color data.
 * vertices holds x,y pairs for vertices 0–3, and lights and covers each hold four floats per
 * vertex copied from a color transform. Reported width and height come from the handle's size
 * times the scale, while setWidth, setHeight and setSize write vertex positions only.
 * updateColorTransform combines the parent's transform with this sprite's own and writes the
 * result to all four vertices. doAdded rejects a texture its manager has not registered.
 */
package app.texture;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Rectangle;

public class TextureSprite extends DisplayObject {
	public static final Companion Companion = new Companion(null);

	public static final int BLEND_NORMAL = 0;
	public static final int BLEND_SCREEN = 1;

	public static final int FILTER_DEFAULT = -1;
	public static final int FILTER_NEAREST = 0;
	public static final int FILTER_BILINEAR = 1;
	public static final int FILTER_TRILINEAR = 2;
	private TextureHandle texture;
	/**
	 * Null until setVertexPosition first runs, then 8 floats: x and y for vertices 0 to 3.
	 */
	private float[] vertices;
	/**
	 * Holds 16 floats, 4 per vertex. setVertexColorTransform fills covers from transform entries
	 * 4–7 and lights from entries 0–3. Covers start at 0 and lights at 1.
	 */
	private float[] covers;
	private float[] lights;
	private int filtering;
	public int blendMode;
	private boolean keepAspectRatio;
	private final boolean ignoreTextureScaleHack;

	public TextureSprite(TextureHandle texture) {
		this(texture, false, 2, null);
	}

	public TextureSprite(TextureHandle texture, boolean ignoreTextureScaleHack) {
		this.ignoreTextureScaleHack = ignoreTextureScaleHack;
		this.texture = texture;
		float[] initialLights = new float[16];
		// Every light multiplier starts at 1
		for (int i = 0; i < 16; i++) {
			initialLights[i] = 1.0f;
		}
		this.lights = initialLights;
		this.covers = new float[16];
		this.filtering = FILTER_DEFAULT;
		this.blendMode = BLEND_NORMAL;
		isRenderable = true;
	}

	public TextureSprite(TextureHandle texture, boolean ignoreTextureScaleHack, int mask, DefaultConstructorMarker marker) {
		// When bit 2 of mask is set, the passed flag is ignored and false is used.
		this(texture, (mask & 2) != 0 ? false : ignoreTextureScaleHack);
	}

	public final boolean getIgnoreTextureScaleHack() {
		return this.ignoreTextureScaleHack;
	}

	public final boolean getKeepAspectRatio() {
		return keepAspectRatio;
	}

	public final void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public final TextureHandle getTexture() {
		return texture;
	}

	public final void setTexture(TextureHandle value) {
		// An equal handle returns early, so the hack scale is not applied again.
		if (Intrinsics.areEqual(texture, value)) return;
		if (value != null && !ignoreTextureScaleHack) {
			// A hack scale other than 1 overwrites both scale factors: 0.5 on a handle 200 wide
			// makes getWidth return 100. A scale of 1 or a null handle leaves the current scale.
			float scale = value.getBaseTexture().getHackScale();
			if (scale != 1.0) {
				setScaleX(scale);
				setScaleY(scale);
			}
		}
		texture = value;
	}

	public final float[] getVertices() {
		return vertices;
	}

	public final void setVertices(float[] vertices) {
		this.vertices = vertices;
	}

	public final float[] getLights() {
		return lights;
	}

	public final void setLights(float[] lights) {
		Intrinsics.checkNotNullParameter(lights, "<set-?>");
		this.lights = lights;
	}

	public final float[] getCovers() {
		return covers;
	}

	public final void setCovers(float[] covers) {
		Intrinsics.checkNotNullParameter(covers, "<set-?>");
		this.covers = covers;
	}

	/**
	 * FILTER_DEFAULT defers to the base texture. With no texture, or a base texture that is also
	 * default, the result is FILTER_NEAREST.
	 */
	public final int getFiltering() {
		if (filtering == FILTER_DEFAULT) {
			if (texture == null) {
				return FILTER_NEAREST;
			}
			BaseTexture baseTexture = texture.getBaseTexture();
			return baseTexture.getFiltering() == FILTER_DEFAULT ? FILTER_NEAREST : baseTexture.getFiltering();
		}
		return filtering;
	}

	public final void setFiltering(int filtering) {
		this.filtering = filtering;
	}

	@Override
	protected void doAdded() {
		// An unregistered base texture throws, with every registered path and hash listed in the
		// message. super.doAdded runs only when the check passes or there is no texture.
		if (texture != null) {
			BaseTexture baseTexture = texture.getBaseTexture();
			if (!baseTexture.getTextureManager().isRegistered(baseTexture)) {
				ArrayList<BaseTexture> textures = baseTexture.getTextureManager().getTextures();
				String texturesInfo = "";
				int n = textures.size();
				for (int i = 0; i < n; i++) {
					BaseTexture texture = textures.get(i);
					Intrinsics.checkNotNullExpressionValue(texture, "textures[i]");
					texturesInfo += "texture, path=" + texture.getPath() + ", hash=" + texture.hashCode() + "\n";
				}

				String message = "texture is not registered, texture.path=" + baseTexture.getPath() + ", disposed=" + baseTexture.isDisposed() + ", baseTexture=" + baseTexture.hashCode();
				message += "\ntextures...\n" + texturesInfo;
				throw new RuntimeException(message);
			}
		}
		super.doAdded();
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}

	@Override
	public boolean hitTest(float x, float y) {
		// A hit rectangle, when set, takes the place of the bounds test below.
		if (getHitRect() != null) {
			return super.hitTest(x, y);
		}
		// This is the fallback when the handle has no size; the base getWidth and getHeight return
		// 0 then, so no point hits.
		float width = getWidth();
		float height = getHeight();
		if (texture != null) {
			Rectangle size = texture.getSize();
			if (size != null) {
				width = size.getWidth();
				height = size.getHeight();
			}
		}

		// Edges are excluded: x = 0 or x = width misses.
		if (x > 0.0f && x < width && y > 0.0f && y < height) {
			return true;
		}
		return false;
	}

	public float getWidth() {
		if (texture != null) {
			Rectangle size = texture.getSize();
			if (size != null) {
				// abs keeps the width positive for a mirrored sprite: scaleX -2 with a size width
				// of 50 gives 100.
				return Math.abs(getScaleX() * size.getWidth());
			}
		}
		return 0.0f;
	}

	public void setWidth(float width) {
		float scale = 1f;
		float currentWidth = getWidth();
		// With keepAspectRatio and a nonzero current width, the height scales by the same ratio.
		// For 100×50 set to width 200 the scale is 2 and the height 100; otherwise the height is
		// kept.
		if (keepAspectRatio && currentWidth != 0f) {
			scale = width / currentWidth;
		}
		float height = getHeight() * scale;
		// Vertex 0 is not written here. Scale and texture size are untouched, so getWidth still
		// reports the old value.
		setVertexPosition(1, width, 0.0f);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0.0f, height);
	}

	public float getHeight() {
		if (texture != null) {
			Rectangle size = texture.getSize();
			if (size != null) {
				return Math.abs(getScaleY() * size.getHeight());
			}
		}
		return 0.0f;
	}

	public void setHeight(float height) {
		float width = getWidth();
		setVertexPosition(0, 0.0f, 0.0f);
		setVertexPosition(1, width, 0.0f);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0.0f, height);
	}

	public final void setVertexPosition(int index, float x, float y) {
		// The index must be 0–3; larger values run past the 8-float array.
		if (this.vertices == null) {
			this.vertices = new float[8];
		}
		this.vertices[index * 2] = x;
		this.vertices[index * 2 + 1] = y;
	}

	@Override
	public void updateColorTransform() {
		DisplayObject parent = this.parent;
		float[] t = null;
		if (parent != null) {
			t = parent.getCompositeColorTransform();
		}
		// With no parent transform, the sprite's own transform is used and the composite is
		// cleared. With a parent transform but none of its own, the composite is cleared and the
		// parent's transform goes to the vertices. With both, they are concatenated into a reused
		// composite array.
		if (t == null) {
			t = getColorTransform();
			setCompositeColorTransform(null);
		} else if (getColorTransform() == null) {
			setCompositeColorTransform(null);
		} else {
			if (getCompositeColorTransform() == null) {
				setCompositeColorTransform(ColorTransform.create());
			}
			t = ColorTransform.concat(getColorTransform(), t, getCompositeColorTransform());
		}
		// The flag is cleared before the early return, so a null transform leaves the last vertex
		// colors in place.
		isColorTransformInvalid = false;
		if (t == null) {
			return;
		}
		setVertexColorTransform(0, t);
		setVertexColorTransform(1, t);
		setVertexColorTransform(2, t);
		setVertexColorTransform(3, t);
	}

	public void setVertexColor(int index, int color) {
		int offset = index * 4;
		// Unpacks 0xRRGGBB into lights of 0–1 with alpha 1, and zeroes the covers. For example,
		// 0xFF8000 gives 1.0, 128/255 ≈ 0.502 and 0.0.
		lights[offset] = ((color >>> 16) & 255) / 255.0f;
		lights[offset + 1] = ((color >> 8) & 255) / 255.0f;
		lights[offset + 2] = (color & 255) / 255.0f;
		lights[offset + 3] = 1.0f;
		covers[offset] = 0.0f;
		covers[offset + 1] = 0.0f;
		covers[offset + 2] = 0.0f;
		covers[offset + 3] = 0.0f;
	}

	public final void setVertexColorTransform(int index, float[] colorTransform) {
		Intrinsics.checkNotNullParameter(colorTransform, "colorTransform");
		// colorTransform needs at least 8 entries, and index picks one vertex's 4-float slot.
		int offset = index * 4;
		lights[offset] = colorTransform[0];
		lights[offset + 1] = colorTransform[1];
		lights[offset + 2] = colorTransform[2];
		lights[offset + 3] = colorTransform[3];
		covers[offset] = colorTransform[4];
		covers[offset + 1] = colorTransform[5];
		covers[offset + 2] = colorTransform[6];
		covers[offset + 3] = colorTransform[7];
	}

	public final void setSize(float width, float height) {
		// Unlike setWidth, this also resets vertex 0 to the origin.
		setVertexPosition(0, 0.0f, 0.0f);
		setVertexPosition(1, width, 0.0f);
		setVertexPosition(2, width, height);
		setVertexPosition(3, 0.0f, height);
	}

	/**
	 * Returns the live arrays, so writes to them change the sprite's colors.
	 */
	public final float[] debugGetLights() {
		return this.lights;
	}

	public final float[] debugGetCovers() {
		return this.covers;
	}


	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
