package org.dradelix.integrateddynamics.inventory.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.item.ExpressionVariableFacade;
import org.dradelix.integrateddynamics.core.item.VariableFacadeHandlerRegistry;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionEditor;
import org.dradelix.integrateddynamics.core.logicprogrammer.OperatorLPElement;
import org.dradelix.integrateddynamics.core.logicprogrammer.ValueTypeLPElementType;

/**
 * The logic programmer a player has open, one on each side: its elements, the active one, and
 * writing the active element to a variable card.
 * <p>
 * The elements are an {@link OperatorLPElement} for each operator that the expression editor can
 * edit, followed by the logic programmer element of each value type that has one.
 */
public class ContainerLogicProgrammerBase {

    private final Player player;
    private final ValueDeseralizationContext valueDeseralizationContext;
    private final List<Object> elements = new ArrayList<>();
    private final Map<IOperator, OperatorLPElement> operatorElements = new HashMap<>();
    @Nullable
    private Object activeElement = null;
    /**
     * The client's expression text field, typed as Object so that the server side does not need
     * the client class.
     */
    @Nullable
    private Object expressionTextField = null;

    /**
     * @param player The player that has the logic programmer open.
     * @param valueDeseralizationContext The context of this side: {@link ValueDeseralizationContext#ofClient()}
     *                                   on the client, {@link ValueDeseralizationContext#ofAllEnabled()} on
     *                                   the server.
     */
    public ContainerLogicProgrammerBase(Player player, ValueDeseralizationContext valueDeseralizationContext) {
        this.player = player;
        this.valueDeseralizationContext = valueDeseralizationContext;
        for (IOperator operator : Operators.REGISTRY.getOperators()) {
            if (ExpressionEditor.isEditable(operator)) {
                OperatorLPElement element = new OperatorLPElement(operator);
                elements.add(element);
                operatorElements.put(operator, element);
            }
        }
        for (IValueType<?> valueType : ValueTypeLPElementType.getElementValueTypes()) {
            elements.add(valueType.createLogicProgrammerElement());
        }
    }

    /**
     * @return The elements: operator elements and value type elements.
     */
    public List<Object> getElements() {
        return Collections.unmodifiableList(elements);
    }

    /**
     * @return The active element, or null when none is active.
     */
    @Nullable
    public Object getActiveElement() {
        return activeElement;
    }

    /**
     * Make an element the active one. An operator element gets a new editor when it becomes
     * active, and loses its editor when it stops being active.
     * @param element One of the elements, or null for none.
     */
    public void setActiveElement(@Nullable Object element) {
        if (element == activeElement) {
            return;
        }
        if (activeElement instanceof OperatorLPElement operatorElement) {
            operatorElement.deactivate();
        }
        activeElement = element;
        if (element instanceof OperatorLPElement operatorElement) {
            operatorElement.activate();
        }
    }

    /**
     * @return The element of the operator, or null if the operator has none.
     */
    @Nullable
    public OperatorLPElement getOperatorElement(IOperator operator) {
        return operatorElements.get(operator);
    }

    /**
     * Apply an expression action, as built by the actionX methods of {@link ExpressionEditor}.
     * <p>
     * A set action first activates the element of its expression's root operator. Other actions go
     * to the active operator element, and are dropped when there is none.
     * @param action The action.
     */
    public void applyExpressionAction(CompoundTag action) {
        Expression expression = ExpressionEditor.readSetAction(valueDeseralizationContext, action);
        if (expression != null) {
            OperatorLPElement element = getOperatorElement(((ExpressionNode.Operator) expression.root()).operator());
            if (element == null) {
                return;
            }
            setActiveElement(element);
        }
        if (activeElement instanceof OperatorLPElement element) {
            element.applyAction(valueDeseralizationContext, action, expression, OperatorLPElement.getInventoryCardTypes(player));
        }
    }

    /**
     * @param factory Creates the field the first time.
     * @return The expression text field of this container; one per container.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExpressionTextField(Supplier<T> factory) {
        if (expressionTextField == null) {
            expressionTextField = factory.get();
        }
        return (T) expressionTextField;
    }

    /**
     * Write the expression of the active operator element to a new variable card, and give the
     * card to the player.
     * @return The card, or an empty stack when no operator element is active or its expression
     * does not type-check.
     */
    public ItemStack writeElementToCard() {
        if (!(activeElement instanceof OperatorLPElement element) || element.getEditor() == null) {
            return ItemStack.EMPTY;
        }
        ExpressionEditor editor = element.getEditor();
        if (!editor.check().errors().isEmpty()) {
            return ItemStack.EMPTY;
        }
        IVariableFacade facade = new ExpressionVariableFacade(true, editor.getExpression(),
                editor.getRefTypes(), editor.getText());
        ItemStack card = new ItemStack(IntegratedDynamics.ITEM_VARIABLE);
        CustomData.update(DataComponents.CUSTOM_DATA, card, tag -> VariableFacadeHandlerRegistry.getInstance()
                .setVariableFacade(valueDeseralizationContext, tag, facade));
        player.getInventory().add(card);
        return card;
    }
}
