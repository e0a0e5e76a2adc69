// Stand-in for the game (Minecraft 1.21): items, written from the mod's callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentType;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    @Nullable
    private final Item item;
    /**
     * Fixed here; the game's stacks have a settable count.
     */
    private final int count;
    /**
     * Starts empty; a game stack also exposes its item's default components.
     */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0;
    }

    @Nullable
    public Item getItem() {
        return item;
    }

    public boolean is(Item item) {
        return this.item == item;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        T old = (T) components.get(type);
        if (value == null) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
        return old;
    }

    @Override
    public String toString() {
        return isEmpty() ? "0 air" : count + " " + item + (components.isEmpty() ? "" : " " + components.values());
    }
}
