/*
 * Stand-in for the announce4j library: a small working replacement with only the members this
 * project calls. Listeners are kept by event class and called on the announcing thread, in
 * registration order, for every event that is an instance of their class.
 */
package announce4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Announcer {

    /** The listeners with the event class each one listens to, in registration order */
    private final List<Map.Entry<Class<?>, BiConsumer<Object, Object>>> listeners = new ArrayList<>();

    /** Registers a listener, called with the announcer and the event */
    public <E> void when(Class<E> eventClass, BiConsumer<Object, E> listener) {
        listeners.add(Map.entry(eventClass, (sender, event) -> listener.accept(sender, eventClass.cast(event))));
    }

    /** Calls every listener whose event class the event is an instance of */
    public void announce(Object event) {
        for (Map.Entry<Class<?>, BiConsumer<Object, Object>> listener : listeners) {
            if (listener.getKey().isInstance(event))
                listener.getValue().accept(this, event);
        }
    }
}
