/*
 * Keeps the facades added to a part network in a hash map keyed by each facade's id, so later
 * lookups by variable id find them; a facade is found only after it has been added.
 */
package org.dradelix.integrateddynamics.core.network;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.api.network.INetwork;
import org.dradelix.integrateddynamics.api.network.IPartNetwork;

/**
 * A network of parts, holding the facades of the variable cards placed in it by their id.
 */
public class PartNetwork implements INetwork, IPartNetwork {

    private final Int2ObjectMap<IVariableFacade> variableFacades = new Int2ObjectOpenHashMap<>();

    public void addVariableFacade(IVariableFacade variableFacade) {
        // A facade whose id is already present replaces the earlier one.
        variableFacades.put(variableFacade.getId(), variableFacade);
    }

    @Override
    public boolean hasVariableFacade(int variableId) {
        return variableFacades.containsKey(variableId);
    }

    @Override
    @Nullable
    public IVariableFacade getVariableFacade(int variableId) {
        return variableFacades.get(variableId);
    }
}
