/*
 * Checks that parsed expression trees evaluate to the expected values. buildBound binds parameters
 * to input variables by position, and buildLazy keeps its result until a variable it read is
 * invalidated. Expressions are parsed with the shared context from ExpressionParserTest, so its
 * labels and reference types also hold here. Errors are checked through the translation key of the
 * exception thrown on read.
 */
package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;

import net.minecraft.network.chat.MutableComponent;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.IExpression;
import org.dradelix.integrateddynamics.api.evaluate.expression.VariableAdapter;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeBoolean.ValueBoolean;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.evaluate.variable.Variable;
import org.junit.jupiter.api.Test;

class ExpressionEvaluatorTest {

    /**
     * Empty input array for expressions that declare no parameters.
     */
    private static final IVariable<?>[] NONE = new IVariable<?>[0];

    private static ExpressionNode root(String text) throws ExpressionParseException {
        return ExpressionParserTest.parse(text).root();
    }

    private static Variable<IValue> integer(int value) {
        return new Variable<>(ValueInteger.of(value));
    }

    /**
     * Asserts that reading the variable throws, then returns the key of its error message; the
     * cast requires that message to be a MutableComponent.
     */
    private static String errorKey(IVariable<?> variable) {
        EvaluationException e = assertThrows(EvaluationException.class, variable::getValue);
        return ((MutableComponent) e.getErrorMessage()).getKey();
    }

    @Test
    void parametersAreBoundToTheGivenVariables() throws Exception {
        // With x = 1 and y = 2 the body gives 1 * 10 + 2 = 12; inputs are matched to parameters by
        // position.
        Expression expression = ExpressionParserTest.parse("(x: integer, y: integer) => x * 10 + y");
        IVariable<?>[] inputs = {integer(1), integer(2)};
        // The empty map means no reference can be resolved in these cases.
        assertEquals(ValueInteger.of(12), ExpressionEvaluator.buildBound(expression.root(), inputs,
                Int2ObjectMaps.emptyMap()).getValue());

        // Inputs are only evaluated when the operator reads them
        assertEquals(ValueBoolean.of(false), ExpressionEvaluator.buildBound(root("false && 1 / 0 == 0"), NONE,
                Int2ObjectMaps.emptyMap()).getValue());
        // Building succeeds even though $3 is not in the map; the error only appears when getValue
        // is called.
        assertEquals("operator.integrateddynamics.error.variable_not_in_network",
                errorKey(ExpressionEvaluator.buildBound(root("$3 + 1"), NONE, Int2ObjectMaps.emptyMap())));
        // A ? placeholder builds, but reading it fails as incomplete.
        assertEquals("expression.integrateddynamics.error.incomplete",
                errorKey(ExpressionEvaluator.buildBound(root("? + 1"), NONE, Int2ObjectMaps.emptyMap())));
    }

    @Test
    void lazyExpressionsKeepTheirValueUntilAReadVariableIsInvalidated() throws Exception {
        Source source = new Source();
        // The resolver returns the Source only for id 1, so $1 reads it.
        IExpression<IValue> expression = ExpressionEvaluator.buildLazy(root("$1 + 1"), 50, null, id -> id == 1 ? source : null);
        assertSame(ValueTypes.INTEGER, expression.getType());
        // Source starts at 1, so 1 + 1 = 2.
        assertEquals(ValueInteger.of(2), expression.getValue());

        // The new value is set without notifying anyone, so the cached 2 is still returned.
        source.value = ValueInteger.of(5);
        assertEquals(ValueInteger.of(2), expression.getValue());
        // Invalidating forces a recompute on the next read: 5 + 1 = 6.
        source.invalidate();
        assertEquals(ValueInteger.of(6), expression.getValue());
    }

    /**
     * An integer variable whose value changes without telling its listeners.
     */
    private static final class Source extends VariableAdapter<IValue> {

        /**
         * Mutable so the test can change the value silently; getValue returns it as it is.
         */
        private IValue value = ValueInteger.of(1);

        @Override
        @SuppressWarnings("unchecked")
        public IValueType<IValue> getType() {
            // The cast goes through a wildcard because INTEGER's declared type argument is not
            // IValue.
            return (IValueType<IValue>) (IValueType<?>) ValueTypes.INTEGER;
        }

        @Override
        public IValue getValue() {
            return value;
        }
    }
}
