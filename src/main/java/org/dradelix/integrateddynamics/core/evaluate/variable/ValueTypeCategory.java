/*
 * Describes a category of value types as a value type of its own. A type belongs to it when it is
 * the category itself or when the given predicate accepts it. The category has no values of its
 * own, so its default comes from a chosen member type, and serializing and printing go through
 * ValueHelpers on the value as given. Deserializing or parsing text always fails.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.Tag;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueTypeCategory;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;

/**
 * A category of value types: it corresponds to each type it holds, and its values are values of
 * those types, so they serialize and print through their own type.
 */
public class ValueTypeCategory extends ValueTypeBase<IValue> implements IValueTypeCategory<IValue> {

    private final IValueType<?> defaultType;
    /**
     * Decides membership; correspondsTo checks for the category itself before it asks this
     * predicate.
     */
    private final Predicate<IValueType<?>> members;

    public ValueTypeCategory(String typeName, ChatFormatting color, IValueType<?> defaultType,
                             Predicate<IValueType<?>> members) {
        super(typeName, color);
        this.defaultType = defaultType;
        this.members = members;
    }

    @Override
    public boolean isCategory() {
        return true;
    }

    @Override
    public boolean correspondsTo(IValueType<?> valueType) {
        // The identity check comes first, so a category matches itself even when its predicate
        // would reject it. For example, CATEGORY_NUMBER's predicate only accepts INTEGER, yet the
        // category still corresponds to CATEGORY_NUMBER.
        return valueType == this || members.test(valueType);
    }

    @Override
    public IValue getDefault() {
        // The default is borrowed from the member type given at construction, so it is a value of
        // that type rather than of the category.
        return defaultType.getDefault();
    }

    @Override
    public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, IValue value) {
        return ValueHelpers.serializeRaw(valueDeseralizationContext, value);
    }

    @Override
    public IValue deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value) {
        // Always fails, with an unchecked exception since this method declares no checked one.
        throw new IllegalArgumentException("a category has no values of its own: " + value);
    }

    @Override
    public String toString(IValue value) {
        return ValueHelpers.toString(value);
    }

    @Override
    public IValue parseString(String value) throws EvaluationException {
        // Text cannot be parsed into a category value either; parseError builds the exception that
        // is thrown.
        throw parseError(value);
    }
}
