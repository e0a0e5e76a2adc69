package org.dradelix.integrateddynamics.core.persist.world;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import javax.annotation.Nullable;

import org.dradelix.integrateddynamics.IntegratedDynamics;

/**
 * The labels that players gave to variable cards in the world of the running mod.
 */
public class LabelsWorldStorage {

    private static LabelsWorldStorage _instance = null;

    private final IntegratedDynamics mod;
    private final Int2ObjectMap<String> labels = new Int2ObjectRBTreeMap<>();

    private LabelsWorldStorage(IntegratedDynamics mod) {
        this.mod = mod;
    }

    public static LabelsWorldStorage getInstance(IntegratedDynamics mod) {
        if (_instance == null || _instance.mod != mod) {
            _instance = new LabelsWorldStorage(mod);
        }
        return _instance;
    }

    /**
     * Labels a card, or removes its label when the label is null.
     */
    public void put(int variableId, @Nullable String label) {
        if (label == null) {
            labels.remove(variableId);
        } else {
            labels.put(variableId, label);
        }
    }

    @Nullable
    public String getLabel(int variableId) {
        return labels.get(variableId);
    }

    /**
     * @return The ids of the cards with the label, in increasing order.
     */
    public IntList getVariableIds(String label) {
        IntList ids = new IntArrayList();
        labels.forEach((id, l) -> {
            if (l.equals(label)) {
                ids.add((int) id);
            }
        });
        return ids;
    }
}
