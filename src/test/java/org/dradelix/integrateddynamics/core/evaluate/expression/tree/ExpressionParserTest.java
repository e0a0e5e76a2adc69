/*
 * Tests the text form of expressions: parsing, exact and display printing, error spans, cursor
 * completion, literal parsing and parameter-list editing. Every case goes through one shared
 * context. It has all values enabled, reference 7 typed as string, and a label table in which
 * "twice" names both ids 1 and 2. CONTEXT and parse are package-visible so that
 * ExpressionEvaluatorTest parses with the same setup.
 */
package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.network.chat.MutableComponent;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeBoolean.ValueBoolean;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeString.ValueString;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionEditor;
import org.junit.jupiter.api.Test;

class ExpressionParserTest {

    private static final ValueDeseralizationContext VALUES = ValueDeseralizationContext.ofAllEnabled();
    /**
     * Variable 7 holds a string, the others are of unknown type.
     */
    static final IntFunction<IValueType<?>> REF_TYPES = id -> id == 7 ? ValueTypes.STRING : null;
    /**
     * Unknown labels give an empty list. "twice" gives two ids, so a reference written with it is
     * ambiguous.
     */
    private static final Map<String, IntList> LABELS = Map.of("name", IntList.of(7), "two words", IntList.of(8),
            "twice", IntList.of(1, 2));
    /**
     * The label lookup passed here is the same one given to printExact, so parsing and printing
     * agree on names.
     */
    static final ExpressionParser.Context CONTEXT = ExpressionEditor.getParserContext(VALUES, REF_TYPES,
            label -> LABELS.getOrDefault(label, IntList.of()));

    static Expression parse(String text) throws ExpressionParseException {
        return ExpressionParser.parse(text, CONTEXT);
    }

    /**
     * Reverse of LABELS: unlabelled ids give null, and ids 1 and 2 both give "twice".
     */
    private static String label(int id) {
        return switch (id) {
            case 7 -> "name";
            case 8 -> "two words";
            case 1, 2 -> "twice";
            default -> null;
        };
    }

    /**
     * The exact printer gets both directions of the label table so it can check that a label maps
     * back to a single id.
     */
    private static String printExact(Expression expression) {
        return ExpressionPrinter.printExact(expression, VALUES, ExpressionParserTest::label,
                label -> LABELS.getOrDefault(label, IntList.of()), REF_TYPES);
    }

    @Test
    void standardFormPrintsBackAsTyped() throws ExpressionParseException {
        // Each text is already in standard form. Printing must therefore reproduce it character
        // for character, and reparsing the printed text must give an equal Expression.
        for (String text : List.of(
                "1 + 2 * 3 - 4 % 2",
                "(1 + 2) * 3",
                "1 - (2 - 3) - -4",
                "(x: integer, y) => !(x < 3) && x * 2 == y || false",
                "(s: string) => s.concat(\"a\\\"b\\\\c\\n\").length() + length($\"two words\")",
                "$name.length() + $3 / ?",
                "add.apply(1)",
                "\"text\"")) {
            Expression expression = parse(text);
            assertEquals(text, printExact(expression));
            assertEquals(expression, parse(printExact(expression)));
        }
        // A label shared by two variables is printed as id
        Expression twice = new Expression(ExpressionTrees.asRoot(new ExpressionNode.Ref(1)));
        // "twice" resolves back to two ids, so the exact print falls back to the id. The display
        // print below uses the label anyway.
        assertEquals("$1", printExact(twice));
        assertEquals("$twice", ExpressionPrinter.print(twice, ExpressionParserTest::label, REF_TYPES));
    }

    @Test
    void parsesToTheTreeOfTheCallers() throws ExpressionParseException {
        // Newlines and tabs are skipped like spaces. The untyped x gets CATEGORY_ANY.
        Expression expression = parse("(x, y: integer) =>\n  x +\ty");
        assertEquals(List.of(new ExpressionParameter("x", ValueTypes.CATEGORY_ANY),
                new ExpressionParameter("y", ValueTypes.INTEGER)), expression.parameters());
        // Parameter names become Param nodes by position: x is 0 and y is 1.
        assertEquals(new ExpressionNode.Operator(Operators.ARITHMETIC_ADDITION,
                List.of(new ExpressionNode.Param(0), new ExpressionNode.Param(1))), expression.root());

        // A single value is rooted in the identity operator
        assertEquals(new ExpressionNode.Operator(Operators.GENERAL_IDENTITY,
                List.of(new ExpressionNode.Ref(7))), parse("$name").root());
        // Calls, methods and brackets give the same tree as the standard form
        assertEquals(parse("\"ab\".length()"), parse("length((\"ab\"))"));
        assertEquals(parse("5"), parse("identity(5)"));
        // A single unbracketed parameter and the "->" arrow give the same tree as the bracketed
        // "=>" form.
        assertEquals(parse("x => x"), parse("(x) -> x"));
        // Parameters are printed without types for display
        assertEquals("x => x", ExpressionPrinter.print(parse("(x: integer) => x"), id -> null, REF_TYPES));
    }

    @Test
    void errorsHaveTheirPositionAndMessage() {
        // One character over the limit.
        String tooLong = "1".repeat(ExpressionParser.getMaxLength() + 1);
        // Each row holds the text, the key suffix, and the start and end of the error span. For
        // example, "1 +" fails at 3..3, the end of the text; the escape case a\qb covers the
        // backslash and q at 2..4; the over-long text is marked from the limit to its end.
        Object[][] cases = {
                {" ", "empty", 0, 1},
                {"1 +", "expected_value", 3, 3},
                {"(1 + 2", "expected", 6, 6},
                {"1 2", "unexpected", 2, 3},
                {"foo(1)", "unknown_operator", 0, 3},
                {"1 + foo", "unknown_name", 4, 7},
                {"1.length()", "unknown_method", 2, 8},
                {"length(\"a\", 2)", "inputs", 0, 14},
                {"\"abc", "unterminated_string", 0, 4},
                {"\"a\\qb\"", "invalid_escape", 2, 4},
                {"99999999999", "invalid_number", 0, 11},
                {"$twice", "ambiguous_label", 0, 6},
                {"$nobody", "unknown_label", 0, 7},
                {"1 + $", "invalid_reference", 4, 5},
                {"(x: operatr) => x", "unknown_type", 4, 11},
                {"(x, x) => x", "duplicate_parameter", 4, 5},
                {"length => 1", "invalid_parameter", 0, 6},
                {"(x, 1) => x", "expected_parameter", 4, 5},
                {"!".repeat(70) + "true", "too_deep", 5, 74},
                {"(".repeat(200) + "1", "too_deep", 128, 129},
                {tooLong, "too_long", ExpressionParser.getMaxLength(), tooLong.length()},
        };
        for (Object[] c : cases) {
            // Each assertion passes the input text as its message, so a failure names the case.
            ExpressionParseException e = assertThrows(ExpressionParseException.class, () -> parse((String) c[0]));
            assertEquals("expression.integrateddynamics.parse." + c[1], ((MutableComponent) e.getComponent()).getKey(),
                    (String) c[0]);
            assertEquals(c[2], e.getPosition(), (String) c[0]);
            assertEquals(c[3], e.getEnd(), (String) c[0]);
        }
    }

    @Test
    void completesMethodsTypesAndCalls() {
        // Cursor 7 is just after "le". The result gives the string receiver, the typed prefix "le"
        // and the prefix's start, 5.
        ExpressionParser.Completion methods = ExpressionParser.complete("\"ab\".le + 1", 7, CONTEXT);
        assertEquals(new ExpressionParser.Methods(ValueTypes.STRING, "le", 5), methods.methods());
        assertTrue(OperatorNames.getMethods(ValueTypes.STRING).containsKey("length"));
        assertFalse(OperatorNames.getMethods(ValueTypes.STRING).containsKey("add"));
        // The receiver type of a reference comes from the context
        assertSame(ValueTypes.STRING, ExpressionParser.complete("$7.", 3, CONTEXT).methods().receiverType());

        // Cursor 6 ends the prefix "in", which starts at 4; getTypes narrows this prefix to
        // INTEGER alone.
        ExpressionParser.Types types = ExpressionParser.complete("(x: in) => x", 6, CONTEXT).types();
        assertEquals(new ExpressionParser.Types("in", 4), types);
        assertEquals(List.of(ValueTypes.INTEGER), ExpressionParser.getTypes(types, CONTEXT));

        // Cursor 26 is the end of the text. length(...) is closed, so the enclosing call is
        // concat, at input index 1, not in method form.
        assertEquals(new ExpressionParser.Call(Operators.STRING_CONCAT, "concat", false, 1),
                ExpressionParser.complete("concat(\"a\", length(\"b\") + ", 26, CONTEXT).call());
        // Cursor 19 is just inside "length(", so the call is length at input 0.
        assertEquals(new ExpressionParser.Call(Operators.STRING_LENGTH, "length", false, 0),
                ExpressionParser.complete("concat(\"a\", length(\"b\"))", 19, CONTEXT).call());
        // In method form the receiver $name counts as input 0, so the empty brackets at cursor 13
        // are input 1.
        assertEquals(new ExpressionParser.Call(Operators.STRING_CONCAT, "concat", true, 1),
                ExpressionParser.complete("$name.concat()", 13, CONTEXT).call());
        // Cursor 17 is after the closed concat call, outside any call or method, so the shared
        // NONE instance is returned.
        assertSame(ExpressionParser.Completion.NONE, ExpressionParser.complete("concat(\"a\", \"b\") + 1", 17, CONTEXT));
    }

    @Test
    void literalsAndParameterLists() {
        // Surrounding spaces are ignored and the sign is part of the literal.
        assertEquals(ValueInteger.of(-12), ExpressionParser.parseLiteral(" -12 "));
        // The \t escape is decoded to a real tab.
        assertEquals(ValueString.of("a\tb"), ExpressionParser.parseLiteral("\"a\\tb\""));
        assertEquals(ValueBoolean.of(true), ExpressionParser.parseLiteral("true"));
        // Only a whole single literal is accepted; an expression or a word that merely starts like
        // a literal gives null.
        assertNull(ExpressionParser.parseLiteral("1 + 1"));
        assertNull(ExpressionParser.parseLiteral("trueish"));

        // The names come without their types. 14 is the index of the closing bracket in this text.
        assertEquals(new ExpressionParser.ParameterList(List.of("x", "y"), true, 14),
                ExpressionParser.getParameterList("(x, y: integer) => x", CONTEXT));
        // A bracketed value followed by an operator is not a lambda, so there is no parameter
        // list.
        assertNull(ExpressionParser.getParameterList("(x) + 1", CONTEXT));
        // The new parameter is added untyped after the existing ones, and a bare single parameter
        // gets brackets.
        assertEquals("(x: integer, y) => x", ExpressionEditor.addParameterToText("(x: integer) => x", CONTEXT));
        assertEquals("(x, y) => x", ExpressionEditor.addParameterToText("x => x", CONTEXT));

        assertTrue(ExpressionParser.isValidParameterName("a_1"));
        // Rejected: empty, leading digit, a hyphen, the literal false, the operator name concat,
        // and a 17-character name.
        for (String invalid : new String[]{"", "1a", "a-b", "false", "concat", "a".repeat(17)}) {
            assertFalse(ExpressionParser.isValidParameterName(invalid), invalid);
        }
        // The input types are the declared parameter types in order; the empty root does not
        // affect them.
        assertArrayEquals(new IValueType<?>[]{ValueTypes.INTEGER, ValueTypes.CATEGORY_ANY},
                ExpressionTypeChecker.getInputTypes(new Expression(ExpressionNode.EMPTY, List.of(
                        new ExpressionParameter("x", ValueTypes.INTEGER), new ExpressionParameter("y", ValueTypes.CATEGORY_ANY)))));
    }
}
