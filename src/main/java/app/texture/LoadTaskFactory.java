package app.texture;

public final class LoadTaskFactory {
	/**
	 * Makes a task that loads a texture's pixels again.
	 */
	public interface Builder {
		Runnable create();
	}
}
