/*
 * Parses expression text with the parser test's helper, type-checks it against
 * ExpressionParserTest.REF_TYPES, and checks the errors reported and the output type inferred.
 * Each error names its operator node by a path of child indexes from the root. It also gives the
 * input slot, the expected and actual value types, and a translated message. Errors come in tree
 * order. A last test resolves display names of operator nodes through OperatorNames from a check
 * result.
 */
package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.network.chat.MutableComponent;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.junit.jupiter.api.Test;

class ExpressionTypeCheckerTest {

    /**
     * Used by the first two tests so references resolve through the same type map the parser tests
     * use; later checks pass their own resolver instead.
     */
    private static ExpressionTypeChecker.Result check(String text) throws ExpressionParseException {
        return ExpressionTypeChecker.check(ExpressionParserTest.parse(text), ExpressionParserTest.REF_TYPES);
    }

    @Test
    void wrongInputTypesAreErrorsAtTheirSlot() throws ExpressionParseException {
        // The string sits in slot 0 of the root + node, whose path is the empty array; the root's
        // output type is still INTEGER although one of its inputs is wrong.
        ExpressionTypeChecker.Result root = check("\"a\" + 1");
        assertEquals(1, root.errors().size());
        ExpressionTypeChecker.Error error = root.errors().get(0);
        assertEquals(0, error.slot());
        assertSame(ValueTypes.INTEGER, error.expected());
        assertSame(ValueTypes.STRING, error.actual());
        assertArrayEquals(new int[0], error.path());
        assertEquals("operator.integrateddynamics.error.wrong_type", ((MutableComponent) error.message()).getKey());
        assertSame(ValueTypes.INTEGER, root.outputType());

        // Errors in tree order, each with the path of its operator node
        List<ExpressionTypeChecker.Error> nested = check("length(concat(1, \"b\")) == !2").errors();
        // Two errors: concat given an integer in slot 0 at path {0, 0}, the first child of the
        // root's first child, then ! given an integer at path {1}, where a boolean is expected.
        assertEquals(2, nested.size());
        assertArrayEquals(new int[]{0, 0}, nested.get(0).path());
        assertEquals(0, nested.get(0).slot());
        assertArrayEquals(new int[]{1}, nested.get(1).path());
        assertSame(ValueTypes.BOOLEAN, nested.get(1).expected());
    }

    @Test
    void unknownAndCategoryTypesPass() throws ExpressionParseException {
        // The parameter of any type and the reference of unknown type are checked at run time
        ExpressionTypeChecker.Result result = check("x => x.length() + $3 + $name.length()");
        assertEquals(List.of(), result.errors());
        assertSame(ValueTypes.INTEGER, result.outputType());
        assertEquals(List.of(), check("(n: number) => n * 2").errors());
        // Unlike the untyped x above, a parameter declared as number is checked, so length(n)
        // gives one error.
        assertEquals(1, check("(n: number) => length(n)").errors().size());
        // A reference typed by the caller is checked
        assertEquals(1, ExpressionTypeChecker.check(ExpressionParserTest.parse("$3 + 1"),
                id -> ValueTypes.STRING).errors().size());
        // The identity root gives the type of its value, or any when it is unknown
        assertSame(ValueTypes.STRING, check("\"a\"").outputType());
        // A bare reference with no known type makes the whole expression's output CATEGORY_ANY.
        assertSame(ValueTypes.CATEGORY_ANY, check("$3").outputType());
    }

    @Test
    void nodesAreNamedAsWritten() throws ExpressionParseException {
        Expression expression = ExpressionParserTest.parse("\"a\".length() + 1");
        // The resolver gives null for any reference; this expression has none, so it only fills
        // the argument.
        ExpressionTypeChecker.Result result = ExpressionTypeChecker.check(expression, id -> null);
        ExpressionNode.Operator root = (ExpressionNode.Operator) expression.root();
        assertEquals("+", OperatorNames.getNodeName(root, new int[0], result));
        assertEquals("length", OperatorNames.getNodeName((ExpressionNode.Operator) root.children().get(0),
                new int[]{0}, result));
        // A node absent from the checked expression, with no children, still gets the name "!"
        // from its operator.
        assertEquals("!", OperatorNames.getNodeName(ExpressionNode.Operator.ofEmpty(Operators.LOGICAL_NOT),
                new int[0], result));
    }
}
