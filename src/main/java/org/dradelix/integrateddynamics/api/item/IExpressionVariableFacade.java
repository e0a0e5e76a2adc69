package org.dradelix.integrateddynamics.api.item;

import java.util.Map;

import javax.annotation.Nullable;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;

/**
 * A variable card holding an expression.
 */
public interface IExpressionVariableFacade extends IVariableFacade {

    @Nullable
    Expression getExpression();

    /**
     * @return The types of the referenced cards when the expression was written, by card id.
     */
    Map<Integer, IValueType<?>> getReferenceTypes();

    /**
     * @return The text the expression was typed as.
     */
    @Nullable
    String getText();
}
