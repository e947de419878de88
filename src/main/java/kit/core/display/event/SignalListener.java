/*
 * Single-method callback taking one value, so a lambda can implement it.
 */
package kit.core.display.event;

public interface SignalListener<T> {
    void onEvent(T value);
}
