package org.dradelix.integrateddynamics.network.packet;

import net.minecraft.nbt.CompoundTag;

import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;

/**
 * Sent from the client to the server when the player edits an expression in the logic programmer,
 * so that the server's container applies the same action as the client's.
 *
 * @see org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionEditor
 */
public class LogicProgrammerExpressionActionPacket {

    private final CompoundTag action;

    /**
     * @param action An action, as built by the actionX methods of the expression editor.
     */
    public LogicProgrammerExpressionActionPacket(CompoundTag action) {
        this.action = action;
    }

    /**
     * Runs on the server.
     * @param container The logic programmer that the sending player has open.
     */
    public void handle(ContainerLogicProgrammerBase container) {
        container.applyExpressionAction(action);
    }
}
