package app.texture;

/**
 * A texture to render into. It has no pixels: its first bind creates the framebuffer and empty
 * storage of its size.
 */
public final class GlFramebufferTexture extends BaseTexture {
	public int framebuffer = -1;

	public GlFramebufferTexture(TextureManager manager, int width, int height) {
		super(manager);
		this.width = width;
		this.height = height;
	}
}
