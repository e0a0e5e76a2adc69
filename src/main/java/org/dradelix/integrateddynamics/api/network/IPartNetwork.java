package org.dradelix.integrateddynamics.api.network;

import javax.annotation.Nullable;

import org.dradelix.integrateddynamics.api.item.IVariableFacade;

/**
 * The parts of a network, and the variable cards they hold.
 */
public interface IPartNetwork {

    boolean hasVariableFacade(int variableId);

    @Nullable
    IVariableFacade getVariableFacade(int variableId);
}
