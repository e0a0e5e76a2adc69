package org.dradelix.integrateddynamics.api.advancement.criterion;

import org.dradelix.integrateddynamics.api.item.IVariableFacade;

/**
 * Matches variable facades of a class, for advancement criteria.
 * @param <T> The facade class.
 */
public class VariableFacadePredicate<T extends IVariableFacade> {

    private final Class<T> variableFacadeClass;

    public VariableFacadePredicate(Class<T> variableFacadeClass) {
        this.variableFacadeClass = variableFacadeClass;
    }

    public boolean test(IVariableFacade variableFacade) {
        return variableFacadeClass.isInstance(variableFacade) && testTyped(variableFacadeClass.cast(variableFacade));
    }

    protected boolean testTyped(T variableFacade) {
        return true;
    }
}
