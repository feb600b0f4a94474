/*
 * Pairs a base texture with a rectangle that gives the area to draw. The one-argument constructor
 * supplies a rectangle that follows the texture's own size.
 */
package app.texture;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.display.Rectangle;

public final class TextureHandle {
	private BaseTexture baseTexture;
	private Rectangle size;

	public TextureHandle(BaseTexture baseTexture) {
		Intrinsics.checkNotNullParameter(baseTexture, "baseTexture");
		this.baseTexture = baseTexture;
		this.size = new BaseTextureBounds(baseTexture);
	}

	public TextureHandle(BaseTexture baseTexture, Rectangle size) {
		Intrinsics.checkNotNullParameter(baseTexture, "baseTexture");
		this.baseTexture = baseTexture;
		this.size = size;
	}

	public final BaseTexture getBaseTexture() {
		return this.baseTexture;
	}

	public final Rectangle getSize() {
		return this.size;
	}


	/**
	 * Width and height are read from the texture on every call, so the handle tracks later size
	 * changes. Both setters do nothing, so resizing has to go through the texture.
	 */
	private static final class BaseTextureBounds extends Rectangle {
		private final BaseTexture baseTexture;

		public BaseTextureBounds(BaseTexture baseTexture) {
			Intrinsics.checkNotNullParameter(baseTexture, "baseTexture");
			this.baseTexture = baseTexture;
		}

		@Override
		public float getHeight() {
			return baseTexture.getHeight();
		}

		@Override
		public float getWidth() {
			return baseTexture.getWidth();
		}

		@Override
		public void setHeight(float value) {
		}

		@Override
		public void setWidth(float value) {
		}
	}
}
