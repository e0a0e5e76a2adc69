/*
 * Implements the name, translation key, colour and matching parts of a value type from a type name
 * and colour given by the subclass, leaving the value-specific methods to it.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;

/**
 * A value type registered under integrateddynamics:typeName. A concrete type corresponds to
 * itself and to any category that contains it.
 */
public abstract class ValueTypeBase<V extends IValue> implements IValueType<V> {

    private final String typeName;
    private final ChatFormatting color;

    protected ValueTypeBase(String typeName, ChatFormatting color) {
        this.typeName = typeName;
        this.color = color;
    }

    @Override
    public ResourceLocation getUniqueName() {
        return ResourceLocation.fromNamespaceAndPath("integrateddynamics", typeName);
    }

    @Override
    public String getTranslationKey() {
        return "valuetype.integrateddynamics." + typeName;
    }

    @Override
    public ChatFormatting getDisplayColorFormat() {
        return color;
    }

    @Override
    public boolean isCategory() {
        return false;
    }

    @Override
    public boolean correspondsTo(IValueType<?> valueType) {
        // A concrete type matches only the same instance or a category whose own correspondsTo
        // accepts this type; since isCategory is false here, two different concrete types never
        // match.
        return valueType == this || (valueType.isCategory() && valueType.correspondsTo(this));
    }

    @Override
    public IValueTypeLogicProgrammerElement createLogicProgrammerElement() {
        // No editor element by default; ValueTypeBoolean overrides this.
        return null;
    }

    protected EvaluationException parseError(String value) {
        // Uses the shared deserialize error text with the reason "not a " plus the type name, so a
        // bad boolean reports "not a boolean".
        return new EvaluationException(ValueHelpers.deserializeError(value, "not a " + typeName));
    }

    @Override
    public String toString() {
        return typeName;
    }
}
