package rs.lib.mp.event;

/**
 * Tells listeners that the model they watch has changed.
 */
public class DeltaEvent extends Event {
	public DeltaEvent() {
		super("change");
	}
}
