/*
 * Holds one event signal that callers reach through getSignal(), and its dispose() has an empty
 * body.
 */
package scene.stage.element;

import engine.core.system.event.Event;
import ui.event.Signal;

public class Component {

  final private Signal<Event> signal = new Signal<>();

  public final Signal<Event> getSignal() {
    return signal;
  }

  public void dispose() {

  }

}
