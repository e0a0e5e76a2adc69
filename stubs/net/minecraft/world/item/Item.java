// Stand-in for the game (Minecraft 1.21): items, written from the mod's callers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;

public class Item {
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public static class Properties {
        /**
         * Ignores the size; the game stores it as stack limit.
         */
        public Properties stacksTo(int maxStackSize) {
            return this;
        }
    }

    public Item(Properties properties) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
    }
}
