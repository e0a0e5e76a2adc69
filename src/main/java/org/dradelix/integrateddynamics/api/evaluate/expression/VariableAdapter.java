/*
 * Keeps the variables to notify on invalidation. invalidate forwards the call to each one and
 * keeps no cached value of its own.
 */
package org.dradelix.integrateddynamics.api.evaluate.expression;

import java.util.ArrayList;
import java.util.List;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;

/**
 * A variable that keeps its invalidation listeners.
 */
public abstract class VariableAdapter<V extends IValue> implements IVariable<V> {

    private final List<IVariable<?>> listeners = new ArrayList<>();

    @Override
    public void addInvalidationListener(IVariable<?> listener) {
        // A variable never listens to itself, and a listener is stored once however often it is
        // added, so it is invalidated once per call.
        if (listener != this && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void invalidate() {
        // Iterates a copy, so a listener that adds listeners while being invalidated does not
        // disturb the loop.
        for (IVariable<?> listener : List.copyOf(listeners)) {
            listener.invalidate();
        }
    }
}
