/*
 * Keeps listener lists keyed by event type string and hands each event to the list that matches
 * event.getType(), after setting the event's target to this dispatcher. Listeners run either
 * directly on the calling thread in the order they were added, or each as a separate task posted
 * to a ThreadController; both dispatch methods return true.
 */
package ui.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import engine.core.system.thread.ThreadController;

public class EventDispatcher {
	private Map<String, List<SignalListener>> myListenersMap = new HashMap<>();

	public void addEventListener(String type, SignalListener listener) {
		List<SignalListener> listenersList = myListenersMap.get(type);
		if (listenersList == null) {
			// Because each list is a CopyOnWriteArrayList, a dispatch loop iterates a snapshot, so
			// listeners added or removed during it don't change that pass.
			listenersList = new CopyOnWriteArrayList<>();
			myListenersMap.put(type, listenersList);
		}
		listenersList.add(listener);
	}

	public boolean dispatchEvent(final Event event) {
		List<SignalListener> listenersList = myListenersMap.get(event.getType());
		event.setTarget(this);
		if (listenersList != null)
			for (SignalListener listener : listenersList)
				listener.onEvent(event);

		return true;
	}

	public boolean hasEventListener(String type) {
		List<SignalListener> listenersList = myListenersMap.get(type);

		// Removing the last listener leaves an empty list in the map, so a null list and a size of
		// zero both count as no listener.
		return listenersList != null && listenersList.size() != 0;
	}

	public void removeEventListener(String type, SignalListener listener) {
		List<SignalListener> listenersList = myListenersMap.get(type);
		if (listenersList != null) listenersList.remove(listener);
	}

	public boolean dispatchEvent(final Event event, final ThreadController threadController) {
		List<SignalListener> listenersList = myListenersMap.get(event.getType());
		event.setTarget(this);
		if (listenersList != null)
			for (final SignalListener listener : listenersList)
			threadController.post(() -> {
				listener.onEvent(event);
				return null;
			});

		return true;
	}

}
