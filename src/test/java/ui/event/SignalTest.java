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
            signal.remove(second);
        });
        signal.add(second);
        signal.dispatch(new Event("x"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("first", "first"), calls);
        assertFalse(signal.hasListener(second));
    }

    @Test
    public void deferredListenerHearsOneDispatch() {
        Signal<Event> signal = new Signal<>();
        signal.addDeferred(e -> calls.add("once"));
        signal.add(e -> calls.add("always"));
        signal.dispatch(new Event("x"));
        signal.dispatch(new Event("x"));
        assertEquals(List.of("once", "always", "always"), calls);
    }

    @Test
    public void eventActionsRunAfterAllListeners() {
        Signal<Event> signal = new Signal<>();
        Event event = new Event("x");
        signal.add(e -> {
            calls.add("first");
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
        dispatcher.removeEventListener("a", listener);
        dispatcher.dispatchEvent(new Event("a"));
        assertEquals(List.of("a"), calls);
        assertFalse(dispatcher.hasEventListener("a"));
    }
}
