/*
 * Exercises operator evaluation and serialization directly, without parsing. It covers applying
 * operators one argument at a time and running an operator built from an expression tree. It also
 * covers writing operators and values to NBT tags, reading them back, and the errors raised for
 * bad inputs. Values are wrapped in Variable instances by the helper v, and every write and read
 * shares one deserialization context. Errors are compared by the translation key of their message,
 * not by text.
 */
package org.dradelix.integrateddynamics.core.evaluate.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.MutableComponent;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator.ValueOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeString.ValueString;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.evaluate.variable.Variable;
import org.junit.jupiter.api.Test;

class OperatorsTest {

    private static final ValueDeseralizationContext CONTEXT = ValueDeseralizationContext.ofAllEnabled();

    private static Variable<IValue> v(IValue value) {
        return new Variable<>(value);
    }

    /**
     * Casts the message to MutableComponent; any other component type makes the cast throw, which
     * fails the test.
     */
    private static String errorKey(EvaluationException e) {
        return ((MutableComponent) e.getErrorMessage()).getKey();
    }

    @Test
    void applyCurriesUntilAllArgumentsAreIn() throws EvaluationException {
        // Applying subtraction to 10 gives an operator value still waiting for one input; applying
        // that to 3 computes 10 - 3 = 7, so the first applied argument is the left operand.
        IValue partial = Operators.OPERATOR_APPLY.evaluate(v(ValueOperator.of(Operators.ARITHMETIC_SUBTRACTION)), v(ValueInteger.of(10)));
        IOperator curried = ((ValueOperator) partial).getRawValue();
        assertEquals(1, curried.getRequiredInputLength());
        assertEquals(ValueInteger.of(7), Operators.OPERATOR_APPLY.evaluate(v(partial), v(ValueInteger.of(3))));

        // A curried operator survives a write and read through the registry.
        IOperator read = Operators.REGISTRY.deserialize(CONTEXT, Operators.REGISTRY.serialize(CONTEXT, curried));
        assertEquals(ValueInteger.of(6), read.evaluate(v(ValueInteger.of(4))));
    }

    @Test
    void expressionOperatorIsAppliedAndReadBack() throws EvaluationException {
        // x + y over two integer parameters; Param(0) and Param(1) index the parameter list in
        // order.
        ExpressionOperator sum = ExpressionOperator.of(new Expression(
                new ExpressionNode.Operator(Operators.ARITHMETIC_ADDITION, List.of(new ExpressionNode.Param(0), new ExpressionNode.Param(1))),
                List.of(new ExpressionParameter("x", ValueTypes.INTEGER), new ExpressionParameter("y", ValueTypes.INTEGER))));
        // Applying fixes x = 2, then applying 3 gives 2 + 3 = 5.
        IValue partial = Operators.OPERATOR_APPLY.evaluate(v(ValueOperator.of(sum)), v(ValueInteger.of(2)));
        assertEquals(ValueInteger.of(5), Operators.OPERATOR_APPLY.evaluate(v(partial), v(ValueInteger.of(3))));

        // The read operator equals the original and turns x = 4, y = 5 into 9, so both the tree
        // and the parameter list survive serialization.
        IOperator read = Operators.REGISTRY.deserialize(CONTEXT, Operators.REGISTRY.serialize(CONTEXT, sum));
        assertEquals(sum, read);
        assertEquals(ValueInteger.of(9), read.evaluate(v(ValueInteger.of(4)), v(ValueInteger.of(5))));
    }

    @Test
    void wrongInputsAreEvaluationErrors() {
        // Integer division by zero is reported as an EvaluationException with the division_by_zero
        // key.
        EvaluationException division = assertThrows(EvaluationException.class,
                () -> Operators.ARITHMETIC_DIVISION.evaluate(v(ValueInteger.of(1)), v(ValueInteger.of(0))));
        assertEquals("operator.integrateddynamics.error.division_by_zero", errorKey(division));

        // Applying string length to an integer fails at apply time with the same wrong_type key
        // the type checker uses.
        EvaluationException type = assertThrows(EvaluationException.class, () -> Operators.OPERATOR_APPLY.evaluate(
                v(ValueOperator.of(Operators.STRING_LENGTH)), v(ValueInteger.of(1))));
        assertEquals("operator.integrateddynamics.error.wrong_type", errorKey(type));
    }

    @Test
    void badValuesAreReportedWhenRead() {
        // A tag that names the integer type but holds a string tag as its value.
        CompoundTag wrongRaw = new CompoundTag();
        wrongRaw.putString("valueType", ValueTypes.INTEGER.getUniqueName().toString());
        wrongRaw.put("value", StringTag.valueOf("x"));
        // Bad value tags raise IllegalArgumentException, while the unknown operator name further
        // down raises an EvaluationException keyed for deserialization.
        assertThrows(IllegalArgumentException.class, () -> ValueHelpers.deserialize(CONTEXT, wrongRaw));

        // Starts from a valid string value tag, then replaces its type name with one that is not
        // registered.
        CompoundTag unknownType = ValueHelpers.serialize(CONTEXT, ValueString.of("a"));
        unknownType.putString("valueType", "integrateddynamics:nothing");
        assertThrows(IllegalArgumentException.class, () -> ValueHelpers.deserialize(CONTEXT, unknownType));

        CompoundTag unknownOperator = new CompoundTag();
        unknownOperator.putString("operator", "integrateddynamics:nothing");
        EvaluationException e = assertThrows(EvaluationException.class,
                () -> Operators.REGISTRY.deserialize(CONTEXT, unknownOperator));
        assertEquals("valuetype.integrateddynamics.error.deserialize", errorKey(e));

        // Text with characters after the digits is rejected when parsed as an integer.
        assertThrows(EvaluationException.class, () -> ValueHelpers.parseString(ValueTypes.INTEGER, "1x"));
    }
}
