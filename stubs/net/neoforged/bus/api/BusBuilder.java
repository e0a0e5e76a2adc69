// Stand-in for NeoForge's event bus: builds a bus that hands each posted event to the listeners of
// its class, in the order they were added. Written from the mod's callers.
package net.neoforged.bus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface BusBuilder {
    IEventBus build();

    static BusBuilder builder() {
        return () -> new IEventBus() {
            private final List<Consumer<Event>> listeners = new ArrayList<>();

            @Override
            public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
                listeners.add(event -> {
                    if (eventType.isInstance(event)) {
                        consumer.accept(eventType.cast(event));
                    }
                });
            }

            @Override
            public <T extends Event> T post(T event) {
                listeners.forEach(listener -> listener.accept(event));
                return event;
            }
        };
    }
}
