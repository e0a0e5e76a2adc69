package org.dradelix.integrateddynamics.api.logicprogrammer;

/**
 * Where the input slots of an element are drawn in the logic programmer.
 */
public interface IConfigRenderPattern {

    IConfigRenderPattern NONE = of();

    /**
     * @return The x and y of each slot.
     */
    int[][] getSlotPositions();

    static IConfigRenderPattern of(int[]... slotPositions) {
        return () -> slotPositions;
    }
}
