package org.dradelix.integrateddynamics.api.evaluate.expression;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;

/**
 * A variable evaluated from an expression.
 */
public interface IExpression<V extends IValue> extends IVariable<V> {

    /**
     * @return If the last evaluation failed.
     */
    boolean hasErrored();
}
