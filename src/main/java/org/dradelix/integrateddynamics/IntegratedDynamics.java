package org.dradelix.integrateddynamics;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.dradelix.integrateddynamics.core.client.model.VariableModelBaked;
import org.dradelix.integrateddynamics.core.evaluate.ExpressionVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.ReferencePlaceholderVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.item.VariableFacadeHandlerRegistry;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;
import org.dradelix.integrateddynamics.item.ItemVariable;
import org.dradelix.integrateddynamics.network.packet.LogicProgrammerExpressionActionPacket;

/**
 * The mod. Constructing it registers the value types, operators and variable facade handlers, and
 * listens on the mod's event bus for the baked models.
 */
public class IntegratedDynamics {

    /**
     * The last constructed mod instance.
     */
    public static IntegratedDynamics _instance;

    /**
     * The variable card.
     */
    public static final Item ITEM_VARIABLE = new ItemVariable(new Item.Properties().stacksTo(1));

    private final PacketHandler packetHandler = new PacketHandler();

    public IntegratedDynamics(IEventBus modEventBus) {
        _instance = this;
        // Both register their contents in their static initializers.
        ValueTypes.load();
        Operators.load();
        VariableFacadeHandlerRegistry.getInstance().registerHandler(ExpressionVariableFacadeHandler.getInstance());
        VariableFacadeHandlerRegistry.getInstance().registerHandler(ReferencePlaceholderVariableFacadeHandler.getInstance());
        modEventBus.addListener(ModelEvent.ModifyBakingResult.class, VariableModelBaked::onModifyBakingResult);
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /**
     * Carries packets from the client to the server. Client and server run in the same process, so
     * a packet sent to the server is handled at once by the server side of the open logic
     * programmer.
     */
    public static class PacketHandler {

        @Nullable
        private ContainerLogicProgrammerBase serverContainer = null;

        /**
         * @param container The server-side logic programmer that the player has open, or null when it
         *                  is closed.
         */
        public void setServerContainer(@Nullable ContainerLogicProgrammerBase container) {
            this.serverContainer = container;
        }

        /**
         * Packets sent while no logic programmer is open on the server are dropped.
         */
        public void sendToServer(LogicProgrammerExpressionActionPacket packet) {
            if (serverContainer != null) {
                packet.handle(serverContainer);
            }
        }
    }
}
