/*
 * Creates each value type and category once and registers it under its unique name, keeping the
 * instances in public constants for direct use. Static fields initialize in declaration order, so
 * REGISTRY exists before any register call. The plain types also exist before the categories that
 * use them as defaults and members. Calling load only has to trigger this class initialization.
 */
package org.dradelix.integrateddynamics.core.evaluate.variable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;

/**
 * The value types and categories, and the registry that finds them by unique name.
 */
public final class ValueTypes {

    /**
     * This field must stay first: the initializers below call register on it and would fail on a
     * null.
     */
    public static final Registry REGISTRY = new Registry();

    public static final ValueTypeBoolean BOOLEAN = REGISTRY.register(new ValueTypeBoolean());
    public static final ValueTypeInteger INTEGER = REGISTRY.register(new ValueTypeInteger());
    public static final ValueTypeString STRING = REGISTRY.register(new ValueTypeString());
    public static final ValueTypeOperator OPERATOR = REGISTRY.register(new ValueTypeOperator());

    public static final ValueTypeCategory CATEGORY_ANY = REGISTRY.register(
            new ValueTypeCategory("any", ChatFormatting.GRAY, BOOLEAN, type -> true));
    public static final ValueTypeCategory CATEGORY_NUMBER = REGISTRY.register(
            new ValueTypeCategory("number", ChatFormatting.GOLD, INTEGER, type -> type == INTEGER));

    private ValueTypes() {
    }

    /**
     * Called when the mod starts, so that the types above are registered.
     */
    public static void load() {
    }

    public static class Registry {
        private final Map<ResourceLocation, IValueType<?>> valueTypes = new LinkedHashMap<>();

        public <T extends IValueType<?>> T register(T valueType) {
            // A second type with the same unique name replaces the first. LinkedHashMap keeps the
            // first insertion position, so getValueTypes still lists types in registration order.
            valueTypes.put(valueType.getUniqueName(), valueType);
            return valueType;
        }

        @Nullable
        public IValueType<?> getValueType(ResourceLocation name) {
            return valueTypes.get(name);
        }

        public Collection<IValueType<?>> getValueTypes() {
            // This is a read-only view backed by the map, so later registrations show through it.
            return Collections.unmodifiableCollection(valueTypes.values());
        }
    }
}
