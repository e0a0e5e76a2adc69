/*
 * Supplies shared operator behaviour from fixed constructor data, so a concrete subclass only has
 * to give its type prefix. Evaluation wraps the declared input types and the caller's variables in
 * a SafeVariablesGetter and passes it to the stored function. The function pulls each input by
 * index, and the type check for an input runs only when the function asks for that index.
 * Materializing returns the same instance, since the operator holds no variables of its own.
 */
package org.dradelix.integrateddynamics.core.evaluate.operator;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.logicprogrammer.IConfigRenderPattern;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;

/**
 * An operator whose evaluation is done by a function over its input variables. Its unique name is
 * integrateddynamics:type_operatorName and its name is translated from
 * operator.integrateddynamics.operatorName.
 */
public abstract class OperatorBase implements IOperator {

    private final String symbol;
    private final String operatorName;
    private final String interactName;
    /**
     * getInputTypes returns this array itself, not a copy.
     */
    private final IValueType[] inputTypes;
    private final IValueType outputType;
    /**
     * Receives every evaluation and reads its inputs through a SafeVariablesGetter.
     */
    private final IFunction function;
    @Nullable
    private final IConfigRenderPattern renderPattern;

    /**
     * @param globalInteractNamePrefix  The prefix of the name under which the game's scripting
     *                                  calls the operator outside a value, or null for none.
     * @param alsoUseGlobalInteractName If that global name is used too.
     */
    protected OperatorBase(String symbol, String operatorName, String interactName,
                           @Nullable String globalInteractNamePrefix, boolean alsoUseGlobalInteractName,
                           IValueType[] inputTypes, IValueType outputType, IFunction function,
                           @Nullable IConfigRenderPattern renderPattern) {
        this.symbol = symbol;
        this.operatorName = operatorName;
        this.interactName = interactName;
        this.inputTypes = inputTypes;
        this.outputType = outputType;
        this.function = function;
        this.renderPattern = renderPattern;
    }

    protected abstract String getUnlocalizedType();

    protected IFunction getFunction() {
        return function;
    }

    @Override
    public ResourceLocation getUniqueName() {
        // Type arithmetic and name addition give integrateddynamics:arithmetic_addition; two
        // operators with the same type and name share a key, and in the registry the later one
        // replaces the earlier.
        return ResourceLocation.fromNamespaceAndPath("integrateddynamics", getUnlocalizedType() + "_" + operatorName);
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public String getInteractName() {
        return interactName;
    }

    @Override
    public IValueType[] getInputTypes() {
        return inputTypes;
    }

    @Override
    public IValueType getOutputType() {
        return outputType;
    }

    @Override
    public int getRequiredInputLength() {
        // Taken from the declared types, so a function reading an index at or beyond this count
        // goes past the types array.
        return inputTypes.length;
    }

    @Override
    public IValue evaluate(IVariable... input) throws EvaluationException {
        // A new getter is built for each call; it does not check how many variables were passed,
        // so too few fail only when the function reads a missing index.
        return function.evaluate(new SafeVariablesGetter(inputTypes, input));
    }

    @Override
    @Nullable
    public IConfigRenderPattern getRenderPattern() {
        return renderPattern;
    }

    @Override
    public MutableComponent getLocalizedNameFull() {
        // The symbol is appended as plain text after the translated name, so addition shows its
        // translated name followed by (+).
        return Component.translatable("operator.integrateddynamics." + operatorName).append(" (" + symbol + ")");
    }

    @Override
    public void loadTooltip(List<Component> lines, boolean appendOptionalInfo) {
        lines.add(getLocalizedNameFull());
        lines.add(ValueTypeOperator.getSignature(inputTypes, outputType));
    }

    @Override
    public IOperator materialize() throws EvaluationException {
        // Returns itself because there is no variable state to fix.
        return this;
    }

    @Override
    public String toString() {
        return "[Operator: " + operatorName + "]";
    }

    /**
     * The body of an operator: it reads inputs from the getter and returns the result, throwing
     * EvaluationException for bad input such as a wrong type or a zero divisor.
     */
    public interface IFunction {
        IValue evaluate(SafeVariablesGetter variables) throws EvaluationException;
    }

    /**
     * Gives a function its inputs, checking that each value has the type the operator expects.
     */
    public static class SafeVariablesGetter {

        /**
         * Index-aligned with variables; these are the operator's declared input types.
         */
        private final IValueType[] types;
        private final IVariable[] variables;

        public SafeVariablesGetter(IValueType[] types, IVariable[] variables) {
            this.types = types;
            this.variables = variables;
        }

        /**
         * Unchecked access for functions that need the variable itself rather than its value, as
         * OPERATOR_APPLY does when it passes an argument on.
         */
        public IVariable[] getVariables() {
            return variables;
        }

        @SuppressWarnings("unchecked")
        public <V extends IValue> V getValue(int index) throws EvaluationException {
            // Reading the variable's value may throw EvaluationException, which passes through
            // unchanged.
            IValue value = variables[index].getValue();
            // ValueHelpers.correspondsTo tests both directions, so a declared category such as
            // CATEGORY_ANY accepts a concrete type it contains.
            if (!ValueHelpers.correspondsTo(types[index], value.getType())) {
                // The position is reported one-based, so a bad first input shows as 1.
                throw new EvaluationException(Component.translatable("operator.integrateddynamics.error.wrong_type",
                        index + 1, Component.translatable(types[index].getTranslationKey()),
                        Component.translatable(value.getType().getTranslationKey())));
            }
            // The cast to V is not checked at run time; only the declared type was checked, so the
            // caller's V must fit what that declared type produces.
            return (V) value;
        }
    }
}
