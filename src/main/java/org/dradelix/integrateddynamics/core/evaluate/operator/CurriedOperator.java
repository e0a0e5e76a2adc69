/*
 * Wraps a base operator together with variables already supplied for its leading inputs, so the
 * pair acts as an operator over the remaining inputs. Input types, required length and the tooltip
 * signature come from dropping as many leading base input types as there are applied variables.
 * Symbol, interact name and output type pass straight through from the base. Evaluation puts the
 * stored variables in front of the caller's and hands the whole array to the base operator, which
 * does any type checking. The nested serializer writes the base operator through the operator
 * registry and each applied value with its type name, and reads them back in the same order.
 */
package org.dradelix.integrateddynamics.core.evaluate.operator;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperatorSerializer;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.logicprogrammer.IConfigRenderPattern;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.Variable;

/**
 * An operator with its first inputs already given: it takes the remaining inputs and evaluates
 * the base operator once all are in.
 */
public class CurriedOperator implements IOperator {

    /**
     * The operator that finally runs; it may itself be curried, since OPERATOR_APPLY can curry a
     * curry, so partial applications nest.
     */
    private final IOperator baseOperator;
    /**
     * Arguments for the base operator's first inputs, in order; the varargs array passed to the
     * constructor is stored as it is, not copied.
     */
    private final IVariable[] appliedVariables;

    public CurriedOperator(IOperator baseOperator, IVariable... appliedVariables) {
        this.baseOperator = baseOperator;
        this.appliedVariables = appliedVariables;
    }

    public IOperator getBaseOperator() {
        return baseOperator;
    }

    @Override
    public ResourceLocation getUniqueName() {
        // Every curried operator shares this one name whatever its base, so its contents survive
        // writing only through the serializer path, which Registry.serialize tries before the
        // plain name.
        return ResourceLocation.fromNamespaceAndPath("integrateddynamics", "curry");
    }

    @Override
    public String getSymbol() {
        return baseOperator.getSymbol();
    }

    @Override
    public String getInteractName() {
        return baseOperator.getInteractName();
    }

    @Override
    public IValueType[] getInputTypes() {
        IValueType[] baseTypes = baseOperator.getInputTypes();
        // Math.min keeps the start index inside the array: with three base inputs and one applied
        // variable the result is the last two types, and if more variables were applied than the
        // base takes, the result is empty rather than an exception.
        return Arrays.copyOfRange(baseTypes, Math.min(appliedVariables.length, baseTypes.length), baseTypes.length);
    }

    @Override
    public IValueType getOutputType() {
        return baseOperator.getOutputType();
    }

    @Override
    public int getRequiredInputLength() {
        // Derived from the remaining types, so a two-input base with one applied variable reports
        // 1, which OPERATOR_APPLY reads to decide between evaluating and currying again.
        return getInputTypes().length;
    }

    @Override
    public IValue evaluate(IVariable... input) throws EvaluationException {
        // Arrays.copyOf builds a new array sized for both parts and leaves appliedVariables
        // untouched, so the same curried operator can be evaluated again with other inputs.
        IVariable[] all = Arrays.copyOf(appliedVariables, appliedVariables.length + input.length);
        // Appends the caller's inputs after the applied ones: applied [a] and input [b] give [a,
        // b] for the base operator.
        System.arraycopy(input, 0, all, appliedVariables.length, input.length);
        return baseOperator.evaluate(all);
    }

    @Override
    @Nullable
    public IConfigRenderPattern getRenderPattern() {
        return null;
    }

    @Override
    public MutableComponent getLocalizedNameFull() {
        // The second translation argument is the count of applied variables, not their values.
        return Component.translatable("operator.integrateddynamics.curried", baseOperator.getLocalizedNameFull(),
                appliedVariables.length);
    }

    @Override
    public void loadTooltip(List<Component> lines, boolean appendOptionalInfo) {
        lines.add(getLocalizedNameFull());
        // Uses the reduced input types, so the tooltip lists only the inputs still to be given.
        lines.add(ValueTypeOperator.getSignature(getInputTypes(), getOutputType()));
    }

    @Override
    public IOperator materialize() throws EvaluationException {
        // Reads the current value of each applied variable, which may throw and abort
        // materialization, and wraps that type-materialized value in a new Variable, so the result
        // holds fixed values instead of the original variables.
        IVariable[] values = new IVariable[appliedVariables.length];
        for (int i = 0; i < values.length; i++) {
            IValue value = appliedVariables[i].getValue();
            values[i] = new Variable<>(((IValueType<IValue>) value.getType()).materialize(value));
        }
        // The base is materialized too, so a nested curried base gets the same treatment.
        return new CurriedOperator(baseOperator.materialize(), values);
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares the applied variables element by element with their own equals,
        // so two curries are equal only when the base and every applied variable match in order.
        return o instanceof CurriedOperator that && baseOperator.equals(that.baseOperator)
                && Arrays.equals(appliedVariables, that.appliedVariables);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, keeping hashing consistent with
        // equality.
        return baseOperator.hashCode() * 31 + Arrays.hashCode(appliedVariables);
    }

    @Override
    public String toString() {
        return "[Curried: " + baseOperator + " with " + appliedVariables.length + "]";
    }

    /**
     * Writes the base operator and the current values of the applied inputs.
     */
    public static class Serializer implements IOperatorSerializer<CurriedOperator> {

        @Override
        public boolean canHandle(IOperator operator) {
            return operator instanceof CurriedOperator;
        }

        @Override
        public ResourceLocation getUniqueName() {
            // The name that Registry.deserialize matches against the tag's serializer string to
            // pick this serializer.
            return ResourceLocation.fromNamespaceAndPath("integrateddynamics", "curry");
        }

        @Override
        public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, CurriedOperator operator) {
            CompoundTag tag = new CompoundTag();
            // Written through the registry rather than directly, so a base that is itself curried
            // or an expression gets its own serializer's wrapping.
            tag.put("baseOperator", Operators.REGISTRY.serialize(valueDeseralizationContext, operator.baseOperator));
            ListTag values = new ListTag();
            for (IVariable variable : operator.appliedVariables) {
                try {
                    // ValueHelpers.serialize stores each value with its type name, so deserialize
                    // can rebuild it without knowing the base's input types.
                    values.add(ValueHelpers.serialize(valueDeseralizationContext, variable.getValue()));
                } catch (EvaluationException e) {
                    // When a variable cannot be evaluated now, its declared type's default value
                    // is written instead, so the list stays as long as appliedVariables.
                    values.add(ValueHelpers.serialize(valueDeseralizationContext, variable.getType().getDefault()));
                }
            }
            tag.put("values", values);
            return tag;
        }

        @Override
        public CurriedOperator deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value)
                throws EvaluationException {
            // A non-compound tag, including null, is refused with an EvaluationException rather
            // than a cast failure.
            if (!(value instanceof CompoundTag tag)) {
                throw new EvaluationException(Component.translatable("valuetype.integrateddynamics.error.deserialize",
                        String.valueOf(value), "not a compound"));
            }
            // Registry.deserialize throws EvaluationException for a missing or unknown base, and
            // that passes straight out of this method.
            IOperator baseOperator = Operators.REGISTRY.deserialize(valueDeseralizationContext, tag.get("baseOperator"));
            // getList with TAG_COMPOUND gives an empty list when the key is missing or holds
            // another element type, so such a tag yields a curry with no applied variables.
            ListTag values = tag.getList("values", Tag.TAG_COMPOUND);
            IVariable[] variables = new IVariable[values.size()];
            for (int i = 0; i < variables.length; i++) {
                try {
                    // ValueHelpers.deserialize reports an unknown type or a bad payload with
                    // IllegalArgumentException, which is turned into an EvaluationException naming
                    // the compound at fault.
                    variables[i] = new Variable<>(ValueHelpers.deserialize(valueDeseralizationContext, values.getCompound(i)));
                } catch (IllegalArgumentException e) {
                    throw new EvaluationException(Component.translatable("valuetype.integrateddynamics.error.deserialize",
                            values.getCompound(i).toString(), e.getMessage()));
                }
            }
            // The restored variables hold fixed values, so a curry built on changing variables
            // comes back with the values they had when it was written.
            return new CurriedOperator(baseOperator, variables);
        }
    }
}
