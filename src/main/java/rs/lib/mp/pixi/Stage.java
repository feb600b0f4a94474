/*
 * A root container that wires itself into its renderer: it takes the renderer's thread controller,
 * builds a hit-test manager over itself and registers itself as the renderer's stage.
 */
package rs.lib.mp.pixi;

import app.texture.PixiRenderer;
import rs.lib.mp.display.Container;
import rs.lib.mp.thread.ThreadController;
import rs.lib.pixi.InteractionManagerImpl;

/**
 * The root of the display tree that its renderer draws.
 */
public class Stage extends Container {
	public final PixiRenderer renderer;
	public final ThreadController threadController;
	public final InteractionManagerImpl interactionManager;

	public Stage(PixiRenderer renderer) {
		this.renderer = renderer;
		this.threadController = renderer.getThreadController();
		this.interactionManager = new InteractionManagerImpl(this);
		renderer.stage = this;
		setStage(this);
	}

	public final boolean isPortrait() {
		// A square viewport counts as landscape; for example, 1080 wide by 1920 high is portrait.
		return renderer.getViewportHeight() > renderer.getViewportWidth();
	}
}
