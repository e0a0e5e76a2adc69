package org.dradelix.integrateddynamics.api.advancement.criterion;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;

/**
 * Matches values by type, by an exact value and by data they must hold, for advancement criteria.
 * @param <V> The value class.
 */
public class ValuePredicate<V extends IValue> {

    private final Optional<IValueType> valueType;
    private final Optional<IValue> value;
    private final Optional<CompoundTag> nbt;

    public ValuePredicate(Optional<IValueType> valueType, Optional<IValue> value, Optional<CompoundTag> nbt) {
        this.valueType = valueType;
        this.value = value;
        this.nbt = nbt;
    }

    public boolean test(IValue value) {
        return (valueType.isEmpty() || valueType.get().correspondsTo(value.getType()))
                && (this.value.isEmpty() || this.value.get().equals(value))
                && (nbt.isEmpty() || containsAll(serialize(value), nbt.get()))
                && testTyped((V) value);
    }

    /**
     * @return The value's data under the key "value", which the NBT filter is matched against.
     */
    private static CompoundTag serialize(IValue value) {
        CompoundTag tag = new CompoundTag();
        tag.put("value", ((IValueType) value.getType()).serialize(ValueDeseralizationContext.ofAllEnabled(), value));
        return tag;
    }

    private static boolean containsAll(Object actual, CompoundTag expected) {
        return actual instanceof CompoundTag tag && expected.getAllKeys().stream()
                .allMatch(key -> tag.contains(key) && (expected.get(key) instanceof CompoundTag sub
                        ? containsAll(tag.get(key), sub) : expected.get(key).equals(tag.get(key))));
    }

    protected boolean testTyped(V value) {
        return true;
    }
}
