package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.List;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * The kind of logic programmer element through which a constant value of a type is entered.
 */
public final class ValueTypeLPElementType {

    private ValueTypeLPElementType() {
    }

    /**
     * @return The registered value types that have a logic programmer element, in registry order.
     */
    public static List<IValueType<?>> getElementValueTypes() {
        return ValueTypes.REGISTRY.getValueTypes().stream()
                .filter(type -> !type.isCategory() && type.createLogicProgrammerElement() != null)
                .toList();
    }
}
