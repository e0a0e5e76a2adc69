package org.dradelix.integrateddynamics.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.core.item.VariableFacadeHandlerRegistry;

/**
 * The variable card. Its custom data holds the facade, written through the facade handler
 * registry.
 */
public class ItemVariable extends Item {

    public ItemVariable(Properties properties) {
        super(properties);
    }

    /**
     * @return The facade in the card's custom data, or an invalid facade for a blank card.
     */
    public static IVariableFacade getVariableFacade(ValueDeseralizationContext valueDeseralizationContext, ItemStack itemStack) {
        return VariableFacadeHandlerRegistry.getInstance().getVariableFacade(valueDeseralizationContext,
                itemStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag());
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void appendHoverText(ItemStack itemStack, TooltipContext context, List<Component> list, TooltipFlag flag) {
        getVariableFacade(ValueDeseralizationContext.ofClient(), itemStack).appendHoverText(list, context);
        super.appendHoverText(itemStack, context, list, flag);
    }
}
