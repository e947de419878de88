/*
 * Checks the order rules of Signal dispatch and of EventDispatcher. Listeners removed or cleared
 * during a dispatch are skipped in it, and once-listeners hear a single dispatch. A nested
 * dispatch runs all its listeners before the outer one goes on, and event actions run after every
 * listener. Each test logs into the shared calls list.
 */
package ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;

public class SignalTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void removalDuringDispatchSkipsTheListenerAndTakesEffectAfter() {
        Signal<Event> signal = new Signal<>();
        SignalListener<Event> second = e -> calls.add("second");
        signal.add(e -> {
            calls.add("first");
            // second is removed while first runs, so it is skipped in this dispatch already and in
            // the next one.
            signal.remove(second);
        });
        signal.add(second);
        signal.dispatch(new Event("x"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("first", "first"), calls);
        assertFalse(signal.hasListener(second));
    }

    @Test
    public void onceListenerHearsOneDispatch() {
        Signal<Event> signal = new Signal<>();
        // The once-listener was added first, so it runs before "always", and only in the first
        // dispatch.
        signal.addOnce(e -> calls.add("once"));
        signal.add(e -> calls.add("always"));
        signal.dispatch(new Event("x"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("once", "always", "always"), calls);
    }

    @Test
    public void listenersClearedOrRemovedAfterANestedDispatchAreSkipped() {
        Signal<Event> signal = new Signal<>();
        signal.add(e -> {
            calls.add("clear");
            // Calling clear inside a dispatch skips the listeners not yet called.
            signal.clear();
        });
        signal.add(e -> calls.add("cleared"));
        signal.dispatch(new Event("x"));
        SignalListener<Event> first = new SignalListener<Event>() {
            public void onEvent(Event e) {
                // ArrayList.add returns true, so this only tests the type. first logs both "outer"
                // and "inner" but dispatches only for "outer".
                if (calls.add(e.getType()) && e.getType().equals("outer")) {
                    signal.dispatch(new Event("inner"));
                    // first removes itself after the nested dispatch, which has already run second
                    // with "inner"; the outer dispatch then still calls second.
                    signal.remove(this);
                }
            }
        };
        signal.add(first);
        signal.add(e -> calls.add("second " + e.getType()));
        signal.dispatch(new Event("outer"));
        assertEquals(List.of("clear", "outer", "inner", "second inner", "second outer"), calls);
    }

    @Test
    public void removedOnceListenerAddedAgainStays() {
        Signal<Event> signal = new Signal<>();
        SignalListener<Event> listener = e -> calls.add("x");
        signal.addOnce(listener);
        signal.remove(listener);
        // Calling add after remove makes the listener a plain one, which hears every dispatch.
        signal.add(listener);
        signal.dispatch(new Event("x"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("x", "x"), calls);
    }

    @Test
    public void eventActionsRunAfterAllListeners() {
        Signal<Event> signal = new Signal<>();
        Event event = new Event("x");
        signal.add(e -> {
            calls.add("first");
            // The action is queued on the event and runs once all listeners are done, after
            // "second".
            e.addAction(() -> calls.add("action"));
        });
        signal.add(e -> calls.add("second"));
        signal.dispatch(event);
        assertEquals(List.of("first", "second", "action"), calls);
    }

    @Test
    public void dispatcherCallsTheListenersOfTheTypeWithItselfAsTarget() {
        EventDispatcher dispatcher = new EventDispatcher();
        SignalListener<Event> listener = e -> {
            calls.add(e.getType());
            assertSame(dispatcher, e.getTarget());
        };
        dispatcher.addEventListener("a", listener);
        dispatcher.addEventListener("b", e -> calls.add("b"));
        dispatcher.dispatchEvent(new Event("a"));
        // Removing the only "a" listener leaves none for "a", though "b" still has one.
        dispatcher.removeEventListener("a", listener);
        dispatcher.dispatchEvent(new Event("a"));
        assertEquals(List.of("a"), calls);
        assertFalse(dispatcher.hasEventListener("a"));
    }
}
