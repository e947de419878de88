/*
 * An Event subclass that carries an arbitrary public payload alongside its type.
 */
package ui.event;

import engine.core.system.event.Event;

public class DataEvent extends Event {
	public Object data;

	public DataEvent(String type, Object data) {
		super(type);
		this.data = data;
	}
}
