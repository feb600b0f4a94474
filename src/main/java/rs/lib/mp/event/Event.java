package rs.lib.mp.event;

public class Event {
	public String type;
	/**
	 * Set by a listener that handled the event, so the dispatcher skips its default action.
	 */
	public boolean consumed;

	public Event() {
	}

	public Event(String type) {
		this.type = type;
	}
}
