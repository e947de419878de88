/*
 * An Event with a null type that only subclasses or this package can construct.
 */
package ui.event;

import engine.core.system.event.Event;

public class DefaultEvent extends Event {
	protected DefaultEvent() {
		super(null);
	}

}
