package org.dradelix.integrateddynamics.core.logicprogrammer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.item.ItemVariable;

/**
 * The logic programmer element of an operator, through which an expression with that operator at
 * its root is edited.
 * <p>
 * The element only has an editor while it is the active element of the logic programmer. The armed
 * parameter and the selected slot are client-side state of its render pattern.
 */
public class OperatorLPElement {

    private final IOperator operator;
    @Nullable
    private ExpressionEditor editor = null;
    private int armedParameter = -1;
    private int selectedSlot = -1;

    public OperatorLPElement(IOperator operator) {
        this.operator = operator;
    }

    public IOperator getOperator() {
        return operator;
    }

    /**
     * @return The editor, or null while the element is not active.
     */
    @Nullable
    public ExpressionEditor getEditor() {
        return editor;
    }

    /**
     * @return The index of the parameter to insert on the next slot click, or -1 for none.
     */
    public int getArmedParameter() {
        return armedParameter;
    }

    void setArmedParameter(int armedParameter) {
        this.armedParameter = armedParameter;
    }

    /**
     * @return The slot of the current operator whose value is being edited, or -1 for none.
     */
    public int getSelectedSlot() {
        return selectedSlot;
    }

    void setSelectedSlot(int selectedSlot) {
        this.selectedSlot = selectedSlot;
    }

    /**
     * Start editing with a new editor, holding an empty node of this element's operator.
     */
    public void activate() {
        this.editor = new ExpressionEditor(operator);
        this.armedParameter = -1;
        this.selectedSlot = -1;
    }

    /**
     * Stop editing, dropping the editor.
     */
    public void deactivate() {
        this.editor = null;
        this.armedParameter = -1;
        this.selectedSlot = -1;
    }

    /**
     * Apply an expression action to the editor of this active element. A set action replaces the
     * whole expression and its text, since the editor itself does not apply those.
     * @param valueDeseralizationContext The value deseralization context.
     * @param action The action.
     * @param setExpression The expression of the action if it is a set action, as read by
     *                      {@link ExpressionEditor#readSetAction}, or null.
     * @param cardTypes The output types of the variable cards at hand, by card id. These give a
     *                  type to the references of the expression that have none yet.
     */
    public void applyAction(ValueDeseralizationContext valueDeseralizationContext, CompoundTag action,
                            @Nullable Expression setExpression, Int2ObjectMap<IValueType<?>> cardTypes) {
        if (editor == null) {
            return;
        }
        if (setExpression != null) {
            editor.setExpression(setExpression, ExpressionEditor.readSetActionText(action));
        } else if (editor.apply(valueDeseralizationContext, action) == ExpressionEditor.ActionResult.NONE) {
            return;
        }
        for (int id : ExpressionTrees.getRefIds(editor.getExpression().root())) {
            if (!editor.hasRefType(id)) {
                editor.setRefType(id, cardTypes.get(id));
            }
        }
        editor.inferMissingRefTypes();
    }

    /**
     * @param player A player, or null when there is none.
     * @return The output types of the valid variable cards in the player's inventory, by card id.
     */
    public static Int2ObjectMap<IValueType<?>> getInventoryCardTypes(@Nullable Player player) {
        Int2ObjectMap<IValueType<?>> types = new Int2ObjectOpenHashMap<>();
        if (player == null) {
            return types;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(IntegratedDynamics.ITEM_VARIABLE)) {
                IVariableFacade facade = ItemVariable.getVariableFacade(ValueDeseralizationContext.ofClient(), stack);
                if (facade.isValid() && facade.getOutputType() != null) {
                    types.put(facade.getId(), facade.getOutputType());
                }
            }
        }
        return types;
    }
}
