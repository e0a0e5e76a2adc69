package org.dradelix.integrateddynamics.core.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

import org.dradelix.integrateddynamics.api.item.IVariableFacade;

/**
 * A variable facade with an id: given, or generated so that each new card gets the next id.
 */
public abstract class VariableFacadeBase implements IVariableFacade {

    private static int lastId = 0;

    private final int id;

    public VariableFacadeBase(boolean generateId) {
        this.id = generateId ? ++lastId : -1;
    }

    public VariableFacadeBase(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void appendHoverText(List<Component> list, Item.TooltipContext tooltipContext) {
        list.add(Component.translatable("variable.integrateddynamics.tooltip.id", id).withStyle(ChatFormatting.GRAY));
    }
}
