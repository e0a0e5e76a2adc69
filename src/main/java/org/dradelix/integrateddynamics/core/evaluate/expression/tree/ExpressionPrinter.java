package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeBoolean.ValueBoolean;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator.ValueOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeString.ValueString;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * Prints expression trees as text of the expression language, in its standard form: infix
 * operators with the fewest brackets, methods on receivers of a known type, calls otherwise. The
 * text parses back to the same tree, see {@link ExpressionParser}.
 */
public final class ExpressionPrinter {

    /**
     * Above the precedence of all operators: a receiver must be a value, call or bracketed.
     */
    private static final int RECEIVER = ExpressionParser.getPrefixPrecedence() + 1;

    private ExpressionPrinter() {
    }

    /**
     * Print an expression for display. Parameters are printed without their types, and a
     * referenced variable by its label if it has one.
     * @param expression The expression.
     * @param labels     The label of a variable by its id, or null if it has none.
     * @param refTypes   The type of a variable by its id, or null if it is unknown.
     * @return The text.
     */
    public static String print(Expression expression, IntFunction<String> labels, IntFunction<IValueType<?>> refTypes) {
        return join(new Printer(expression, labels, null, refTypes).print());
    }

    /**
     * Print an expression so that it parses back to exactly the same expression: parameters with
     * their types, unless they are of any type, and a referenced variable by its label only if no
     * other variable has that label.
     * @param expression The expression.
     * @param values     The side that reads and writes values.
     * @param labels     The label of a variable by its id, or null if it has none.
     * @param labelIds   The ids of the variables with a label.
     * @param refTypes   The type of a variable by its id, or null if it is unknown.
     * @return The text.
     */
    public static String printExact(Expression expression, ValueDeseralizationContext values, IntFunction<String> labels,
                                    Function<String, IntList> labelIds, IntFunction<IValueType<?>> refTypes) {
        return join(printTokens(expression, null, values, labels, labelIds, refTypes));
    }

    /**
     * The tokens of the text of an expression: of the text it was typed as, if there is one, and
     * otherwise of its exact print.
     * @param expression The expression.
     * @param text       The text the expression was parsed from, or null.
     * @param values     The side that reads and writes values.
     * @param labels     The label of a variable by its id, or null if it has none.
     * @param labelIds   The ids of the variables with a label.
     * @param refTypes   The type of a variable by its id, or null if it is unknown.
     * @return The tokens, which together form the text.
     */
    public static List<Token> printTokens(Expression expression, @Nullable String text, ValueDeseralizationContext values,
                                          IntFunction<String> labels, Function<String, IntList> labelIds,
                                          IntFunction<IValueType<?>> refTypes) {
        return text != null ? split(text) : new Printer(expression, labels, labelIds, refTypes).print();
    }

    private static String join(List<Token> tokens) {
        StringBuilder text = new StringBuilder();
        tokens.forEach(token -> text.append(token.text()));
        return text.toString();
    }

    /**
     * Split a text into names and numbers, strings, runs of whitespace and single other characters.
     */
    private static List<Token> split(String text) {
        List<Token> tokens = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            char first = text.charAt(start);
            int end = start + 1;
            if (first == '"') {
                while (end < text.length() && text.charAt(end) != '"') {
                    end += text.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, text.length());
            } else if (ExpressionParser.isNamePart(first) || Character.isWhitespace(first)) {
                while (end < text.length() && ExpressionParser.isNamePart(text.charAt(end)) == ExpressionParser.isNamePart(first)
                        && Character.isWhitespace(text.charAt(end)) == Character.isWhitespace(first)) {
                    end++;
                }
            }
            tokens.add(new Token(text.substring(start, end), null));
            start = end;
        }
        return tokens;
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            switch (character) {
                case '"' -> quoted.append("\\\"");
                case '\\' -> quoted.append("\\\\");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                case '\t' -> quoted.append("\\t");
                default -> quoted.append(character);
            }
        }
        return quoted.append('"').toString();
    }

    /**
     * A piece of expression text.
     * @param text The text.
     * @param path The path from the root of the expression node that the text prints, in the form
     *             of {@link ExpressionTypeChecker.Error#path()}, or null for text that prints no node.
     */
    public record Token(String text, @Nullable int[] path) {
    }

    /**
     * Prints one expression into tokens.
     */
    private static final class Printer {

        private final Expression expression;
        private final IntFunction<String> labels;
        /**
         * Set when printing exactly.
         */
        @Nullable
        private final Function<String, IntList> labelIds;
        private final IntFunction<IValueType<?>> refTypes;
        private final IntFunction<IValueType<?>> parameterTypes;
        private final List<Token> tokens = new ArrayList<>();
        /**
         * The path of the node being printed, or null while printing the header.
         */
        @Nullable
        private int[] path = null;

        private Printer(Expression expression, IntFunction<String> labels, @Nullable Function<String, IntList> labelIds,
                        IntFunction<IValueType<?>> refTypes) {
            this.expression = expression;
            this.labels = labels;
            this.labelIds = labelIds;
            this.refTypes = refTypes;
            this.parameterTypes = ExpressionTypeChecker.getParameterTypes(expression.parameters());
        }

        private List<Token> print() {
            List<ExpressionParameter> parameters = expression.parameters();
            if (!parameters.isEmpty()) {
                boolean typed = labelIds != null
                        && parameters.stream().anyMatch(parameter -> parameter.type() != ValueTypes.CATEGORY_ANY);
                if (parameters.size() == 1 && !typed) {
                    add(parameters.get(0).name());
                } else {
                    add("(");
                    for (int i = 0; i < parameters.size(); i++) {
                        if (i > 0) {
                            add(",");
                            add(" ");
                        }
                        add(parameters.get(i).name());
                        if (typed && parameters.get(i).type() != ValueTypes.CATEGORY_ANY) {
                            add(":");
                            add(" ");
                            add(ExpressionParser.getTypeName(parameters.get(i).type()));
                        }
                    }
                    add(")");
                }
                add(" ");
                add("=>");
                add(" ");
            }
            ExpressionNode value = ExpressionTrees.getRootValue(expression.root());
            node(value != null ? value : expression.root(), 0, value != null ? new int[]{0} : new int[0]);
            return tokens;
        }

        /**
         * @param precedence The lowest precedence the node may have without brackets.
         */
        private void node(ExpressionNode node, int precedence, int[] nodePath) {
            int[] outer = path;
            path = nodePath;
            switch (node) {
                case ExpressionNode.Operator op -> operator(op, precedence);
                case ExpressionNode.Const constant -> add(constant(constant.value()));
                case ExpressionNode.Param param -> add(param.index() >= 0 && param.index() < expression.parameters().size()
                        ? expression.parameters().get(param.index()).name() : "?");
                case ExpressionNode.Ref ref -> add(reference(ref.variableId()));
                case ExpressionNode.Empty ignored -> add("?");
            }
            path = outer;
        }

        private void child(List<ExpressionNode> inputs, int slot, int precedence) {
            node(inputs.get(slot), precedence, ExpressionTrees.append(path, slot));
        }

        private void operator(ExpressionNode.Operator node, int precedence) {
            IOperator operator = node.operator();
            List<ExpressionNode> inputs = node.children();
            if (inputs.size() == 2 && operator == OperatorNames.getInfixOperator(operator.getSymbol())) {
                int infix = ExpressionParser.getPrecedence(operator.getSymbol());
                open(infix < precedence);
                child(inputs, 0, infix);
                add(" ");
                add(operator.getSymbol());
                add(" ");
                // Operators are left associative, so an equal operator on the right needs brackets
                child(inputs, 1, infix + 1);
                close(infix < precedence);
            } else if (inputs.size() == 1 && operator == OperatorNames.getPrefixOperator()) {
                int prefix = ExpressionParser.getPrefixPrecedence();
                open(prefix < precedence);
                add(operator.getSymbol());
                child(inputs, 0, prefix);
                close(prefix < precedence);
            } else if (isMethod(node)) {
                child(inputs, 0, RECEIVER);
                add(".");
                add(operator.getInteractName());
                arguments(inputs, 1);
            } else {
                add(operator.getInteractName());
                arguments(inputs, 0);
            }
        }

        /**
         * @return If the node is printed as method: its receiver has a known type, which has the
         * operator as method.
         */
        private boolean isMethod(ExpressionNode.Operator node) {
            if (node.children().isEmpty()) {
                return false;
            }
            IValueType<?> type = ExpressionTypeChecker.getType(node.children().get(0), parameterTypes, refTypes);
            return type != null && !type.isCategory()
                    && OperatorNames.getMethods(type).get(node.operator().getInteractName()) == node.operator();
        }

        private void arguments(List<ExpressionNode> inputs, int first) {
            add("(");
            for (int i = first; i < inputs.size(); i++) {
                if (i > first) {
                    add(",");
                    add(" ");
                }
                child(inputs, i, 0);
            }
            add(")");
        }

        private String constant(IValue value) {
            if (value instanceof ValueBoolean bool) {
                return Boolean.toString(bool.getRawValue());
            } else if (value instanceof ValueInteger integer) {
                return Integer.toString(integer.getRawValue());
            } else if (value instanceof ValueString string) {
                return quote(string.getRawValue());
            } else if (value instanceof ValueOperator operator
                    && OperatorNames.getOperator(operator.getRawValue().getInteractName()) == operator.getRawValue()) {
                return operator.getRawValue().getInteractName();
            }
            // A value without literal, which does not parse back
            return "<" + ValueHelpers.toString(value) + ">";
        }

        private String reference(int variableId) {
            String label = labels.apply(variableId);
            if (label != null && !label.isEmpty() && (labelIds == null || isOnly(labelIds.apply(label), variableId))) {
                return "$" + (ExpressionParser.isName(label) ? label : quote(label));
            }
            return "$" + variableId;
        }

        private static boolean isOnly(@Nullable IntList ids, int variableId) {
            return ids != null && ids.size() == 1 && ids.getInt(0) == variableId;
        }

        private void open(boolean brackets) {
            if (brackets) {
                add("(");
            }
        }

        private void close(boolean brackets) {
            if (brackets) {
                add(")");
            }
        }

        private void add(String text) {
            tokens.add(new Token(text, path));
        }
    }
}
