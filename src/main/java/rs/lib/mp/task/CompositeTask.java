package rs.lib.mp.task;

import java.util.ArrayList;

import app.core.Logger;

/**
 * Runs its child tasks in the order they were added.
 */
public final class CompositeTask {
	private String name;
	private final ArrayList<Runnable> children = new ArrayList<>();

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * required tells that the composite needs the child; every child here is run either way.
	 */
	public final void add(Runnable task, boolean required) {
		children.add(task);
	}

	public final void start() {
		if (Logger.enabled) {
			Logger.log("CompositeTask.start(), name=" + name + ", children=" + children.size());
		}
		for (Runnable child : children) {
			child.run();
		}
	}
}
