package rs.lib.mp.event;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Calls its listeners in the order they were added. Listeners may be added and removed from any
 * thread, also while a dispatch runs.
 */
public final class Signal<T> {
	private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

	public Signal() {
	}

	/**
	 * Kotlin default-argument bridge: the only callers omit the flag (bit 1 of mask).
	 */
	public Signal(boolean flag, int mask, DefaultConstructorMarker marker) {
		this();
	}

	public final void add(EventListener<T> listener) {
		listeners.add(listener);
	}

	public final void remove(EventListener<T> listener) {
		listeners.remove(listener);
	}

	public final void add(Function1<T, Unit> listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the listener equal to the given one, so a new bound function reference removes the
	 * one that was added.
	 */
	public final void remove(Function1<T, Unit> listener) {
		listeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	public final void dispatch(T value) {
		for (Object listener : listeners) {
			if (listener instanceof EventListener) {
				((EventListener<T>) listener).onEvent(value);
			} else {
				((Function1<T, Unit>) listener).invoke(value);
			}
		}
	}
}
