/*
 * Tests variable cards that hold expressions. Cards are written into item tags and read back
 * through the facade handler registry. They are evaluated in a part network where one card refers
 * to another by id, and missing and cyclic references are reported. Cards and operator values are
 * matched against predicates with count bounds. The mod is constructed once before all tests.
 * Cards made by the helper card carry no reference types and no text, and the helper errors
 * gathers validation messages as translation keys.
 */
package org.dradelix.integrateddynamics.core.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.critereon.MinMaxBounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.BusBuilder;

import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IExpressionVariableFacade;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.core.evaluate.ExpressionVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionOperator;
import org.dradelix.integrateddynamics.core.evaluate.operator.CurriedOperator;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator.ValueOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.evaluate.variable.Variable;
import org.dradelix.integrateddynamics.core.network.PartNetwork;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VariableCardsTest {

    private static final ValueDeseralizationContext CONTEXT = ValueDeseralizationContext.ofAllEnabled();

    @BeforeAll
    static void startMod() {
        new IntegratedDynamics(BusBuilder.builder().build());
    }

    private static ExpressionNode add(ExpressionNode a, ExpressionNode b) {
        return new ExpressionNode.Operator(Operators.ARITHMETIC_ADDITION, List.of(a, b));
    }

    private static ExpressionNode integer(int value) {
        return new ExpressionNode.Const(ValueInteger.of(value));
    }

    private static ExpressionVariableFacade card(ExpressionNode root) {
        return new ExpressionVariableFacade(true, new Expression(root), Map.of(), null);
    }

    /**
     * Validates with the network in both of the first two positions and CATEGORY_ANY as the
     * required type, collecting each reported message by its translation key; an empty list means
     * the card passed.
     */
    private static List<String> errors(IVariableFacade card, PartNetwork network) {
        List<String> errors = new ArrayList<>();
        card.validate(network, network, error -> errors.add(((MutableComponent) error).getKey()), ValueTypes.CATEGORY_ANY);
        return errors;
    }

    @Test
    void cardDataTagRoundTrip() {
        // Card $4 + 1 with reference 4 typed INTEGER and its source text kept, written into an
        // empty tag.
        ExpressionVariableFacade card = new ExpressionVariableFacade(true, new Expression(add(new ExpressionNode.Ref(4), integer(1))),
                Map.of(4, ValueTypes.INTEGER), "$4 + 1");
        CompoundTag tag = new CompoundTag();
        VariableFacadeHandlerRegistry.getInstance().setVariableFacade(CONTEXT, tag, card);

        // Reading from a copy shows the data lives in the tag itself; id, expression, reference
        // types and text must all come back equal.
        IExpressionVariableFacade read = (IExpressionVariableFacade) VariableFacadeHandlerRegistry.getInstance()
                .getVariableFacade(CONTEXT, tag.copy());
        assertEquals(card.getId(), read.getId());
        assertEquals(card.getExpression(), read.getExpression());
        assertEquals(Map.of(4, ValueTypes.INTEGER), read.getReferenceTypes());
        assertEquals("$4 + 1", read.getText());

        // A reference placeholder card also round-trips: it is read back as the placeholder class
        // with its id 7 and INTEGER value type.
        CompoundTag placeholderTag = new CompoundTag();
        VariableFacadeHandlerRegistry.getInstance().setVariableFacade(CONTEXT, placeholderTag,
                new ReferencePlaceholderVariableFacade(7, ValueTypes.INTEGER));
        ReferencePlaceholderVariableFacade placeholder = assertInstanceOf(ReferencePlaceholderVariableFacade.class,
                VariableFacadeHandlerRegistry.getInstance().getVariableFacade(CONTEXT, placeholderTag));
        assertEquals(7, placeholder.getId());
        assertSame(ValueTypes.INTEGER, placeholder.getValueType());

        // Replacing the stored expression with an empty compound tag makes the read card invalid
        // rather than throwing.
        tag.put(ExpressionVariableFacadeHandler.KEY_EXPRESSION, new CompoundTag());
        assertFalse(VariableFacadeHandlerRegistry.getInstance().getVariableFacade(CONTEXT, tag).isValid());
    }

    @Test
    void cardsEvaluateThroughReferencesInANetwork() throws EvaluationException {
        // three computes 1 + 2; six refers to three twice by id, so once both are in the network
        // it evaluates to 3 + 3 = 6.
        ExpressionVariableFacade three = card(add(integer(1), integer(2)));
        ExpressionVariableFacade six = card(add(new ExpressionNode.Ref(three.getId()), new ExpressionNode.Ref(three.getId())));
        // No card with id 9999 is added to the network, so validating this card reports
        // variable_not_in_network.
        ExpressionVariableFacade missing = card(add(new ExpressionNode.Ref(9999), integer(1)));
        PartNetwork network = new PartNetwork();
        network.addVariableFacade(three);
        network.addVariableFacade(six);
        network.addVariableFacade(missing);

        assertEquals(List.of(), errors(six, network));
        assertEquals(ValueInteger.of(6), six.getVariable(network, network).getValue());
        // The handler recognises the variable a card produces but not a plain Variable holding the
        // same value.
        assertTrue(ExpressionVariableFacadeHandler.getInstance().isInstance(six.getVariable(network, network)));
        assertFalse(ExpressionVariableFacadeHandler.getInstance().isInstance(new Variable<>(ValueInteger.of(6))));
        assertEquals(List.of("operator.integrateddynamics.error.variable_not_in_network"), errors(missing, network));
    }

    @Test
    void cyclicCardsAreReported() {
        // Cards 100 and 101 each add 1 to the other, a two-card loop; validation may report other
        // errors too, so only the presence of cyclic_reference is asserted.
        ExpressionVariableFacade first = new ExpressionVariableFacade(100, new Expression(add(new ExpressionNode.Ref(101), integer(1))));
        ExpressionVariableFacade second = new ExpressionVariableFacade(101, new Expression(add(new ExpressionNode.Ref(100), integer(1))));
        PartNetwork network = new PartNetwork();
        network.addVariableFacade(first);
        network.addVariableFacade(second);
        assertTrue(errors(first, network).contains("operator.integrateddynamics.error.cyclic_reference"));
    }

    @Test
    void predicatesMatchExpressionCardsAndValues() {
        // x + 1: one operator node over one integer parameter.
        Expression increment = new Expression(add(new ExpressionNode.Param(0), integer(1)),
                List.of(new ExpressionParameter("x", ValueTypes.INTEGER)));
        // First bound exactly 1 and second empty: the card over x + 1 matches, and a placeholder
        // card does not.
        ExpressionVariableFacadeHandler.ExpressionVariableFacadePredicate oneOperator =
                new ExpressionVariableFacadeHandler.ExpressionVariableFacadePredicate(Optional.of(MinMaxBounds.Ints.exactly(1)), Optional.empty());
        assertTrue(oneOperator.test(new ExpressionVariableFacade(true, increment)));
        assertFalse(oneOperator.test(new ReferencePlaceholderVariableFacade(1, ValueTypes.INTEGER)));

        // Bound exactly 1; the curried increment still matches, so the count is taken from the
        // expression's single parameter, not the zero inputs left after currying, while a built-in
        // operator and a non-operator value do not match.
        ExpressionOperator.ValueExpressionPredicate oneParameter =
                new ExpressionOperator.ValueExpressionPredicate(Optional.of(MinMaxBounds.Ints.exactly(1)));
        IOperator curried = new CurriedOperator(ExpressionOperator.of(increment), new Variable<>(ValueInteger.of(1)));
        assertTrue(oneParameter.test(ValueOperator.of(curried)));
        assertFalse(oneParameter.test(ValueOperator.of(Operators.LOGICAL_NOT)));
        assertFalse(oneParameter.test(ValueInteger.of(1)));
    }
}
