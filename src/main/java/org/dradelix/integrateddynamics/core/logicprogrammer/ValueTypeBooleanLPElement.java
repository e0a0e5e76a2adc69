package org.dradelix.integrateddynamics.core.logicprogrammer;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;

/**
 * The logic programmer element of a value type whose values are true or false.
 */
public class ValueTypeBooleanLPElement implements IValueTypeLogicProgrammerElement {

    private final IValueType<?> valueType;

    public ValueTypeBooleanLPElement(IValueType<?> valueType) {
        this.valueType = valueType;
    }

    public IValueType<?> getValueType() {
        return valueType;
    }
}
