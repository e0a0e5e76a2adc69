package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeBoolean.ValueBoolean;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator.ValueOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeString.ValueString;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * Parses the text of the expression language into an {@link Expression}.
 * <p>
 * The grammar, with whitespace and line breaks allowed between all parts:
 * <ul>
 *     <li>An optional header of parameters: {@code x => body} or {@code (x, y: integer) => body},
 *     where {@code ->} may stand for {@code =>}. A parameter without a type is of any type.</li>
 *     <li>Infix operators by their symbol, from the loosest binding: {@code ||}, {@code &&},
 *     {@code == !=}, {@code < > <= >=}, {@code + -}, {@code * / %}, all left associative, and the
 *     prefix operator {@code !}.</li>
 *     <li>Calls {@code name(a, b)} by interact name, and methods {@code a.name(b)}, where the
 *     receiver is the first input.</li>
 *     <li>Parentheses, literals ({@code 12}, {@code -3}, {@code "text"} with the escapes
 *     {@code \" \\ \n \r \t}, {@code true}, {@code false}), parameter names, operator names
 *     without a call as operator values, {@code ?} for an empty slot, and references to variable
 *     cards by id ({@code $12}) or by label ({@code $name}, {@code $"any label"}).</li>
 * </ul>
 * A body that is a single value is wrapped in the identity operator, so the root is always an
 * operator.
 */
public final class ExpressionParser {

    private static final int MAX_LENGTH = 4096;
    /**
     * The deepest nesting of brackets, calls and prefix operators, which bounds the recursion.
     */
    private static final int MAX_NESTING = ExpressionTrees.MAX_DEPTH * 2;
    /**
     * The infix symbols by precedence, from the loosest binding. Longer symbols come before their
     * prefixes.
     */
    private static final String[][] INFIX = {
            {"||"}, {"&&"}, {"==", "!="}, {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}};
    private static final String NAMESPACE = "integrateddynamics";

    private ExpressionParser() {
    }

    /**
     * Parse an expression text.
     * @param text    The text.
     * @param context The names, types and operators the text may use.
     * @return The expression, with an operator as root.
     * @throws ExpressionParseException If the text is malformed, too long or nested too deep.
     */
    public static Expression parse(String text, Context context) throws ExpressionParseException {
        return new Parser(text, context, -1).parseExpression();
    }

    /**
     * Find what can be completed or shown at a cursor position.
     * @param text    The text.
     * @param cursor  The cursor position.
     * @param context The names, types and operators the text may use.
     * @return The method name or parameter type being typed at the cursor, and the call whose
     * arguments hold the cursor; {@link Completion#NONE} if there are none.
     */
    public static Completion complete(String text, int cursor, Context context) {
        Parser parser = new Parser(text, context, cursor);
        try {
            parser.parseExpression();
        } catch (ExpressionParseException e) {
            // What was passed before the error is still noted
        }
        Call call = parser.getCallAtCursor();
        if (parser.methods == null && parser.types == null && call == null) {
            return Completion.NONE;
        }
        return new Completion(parser.methods, parser.types, call);
    }

    /**
     * @param text A text.
     * @return The value of the text if it is a single integer, string or boolean literal, with
     * optional whitespace around it; otherwise null.
     */
    @Nullable
    public static IValue parseLiteral(String text) {
        String trimmed = text.strip();
        Parser parser = new Parser(trimmed, null, -1);
        try {
            IValue value = parser.parseLiteral();
            return parser.pos == trimmed.length() ? value : null;
        } catch (ExpressionParseException e) {
            return null;
        }
    }

    /**
     * @param text    An expression text.
     * @param context The context to parse the text with.
     * @return The parameter list at the start of the text, or null if the text has none.
     */
    @Nullable
    public static ParameterList getParameterList(String text, Context context) {
        Parser parser = new Parser(text, context, -1);
        try {
            parser.parseHeader();
        } catch (ExpressionParseException e) {
            // The list is known once its brackets and arrow were read, even if a name or type is invalid
        }
        return parser.parameterList;
    }

    /**
     * @param types   A completion of a parameter type.
     * @param context The context whose parameter types are offered.
     * @return The allowed parameter types whose name starts with the typed prefix, ignoring case.
     */
    public static List<IValueType<?>> getTypes(Types types, Context context) {
        String prefix = types.prefix().toLowerCase(Locale.ROOT);
        List<IValueType<?>> result = new ArrayList<>();
        for (IValueType<?> type : ValueTypes.REGISTRY.getValueTypes()) {
            if (context.parameterTypes().test(type) && getTypeName(type).toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * @param type A value type.
     * @return The name of the type in expression text: the path of this mod's types, and the full
     * unique name of others.
     */
    public static String getTypeName(IValueType<?> type) {
        ResourceLocation name = type.getUniqueName();
        return name.getNamespace().equals(NAMESPACE) ? name.getPath() : name.toString();
    }

    /**
     * @param character A character.
     * @return If the character can be part of a type name.
     */
    public static boolean isTypeNamePart(char character) {
        return isNamePart(character) || character == ':' || character == '/' || character == '.';
    }

    /**
     * @param name A candidate parameter name.
     * @return If the name can be used as parameter: 1 to 16 letters, digits and underscores, not
     * starting with a digit, and not a literal or an operator name.
     */
    public static boolean isValidParameterName(String name) {
        return name.length() <= ExpressionTrees.MAX_PARAMETER_NAME_LENGTH && isName(name)
                && !name.equals("true") && !name.equals("false") && OperatorNames.getOperator(name) == null;
    }

    /**
     * @param text A text.
     * @return If the text is a name: a letter or underscore, then letters, digits and underscores.
     */
    static boolean isName(String text) {
        if (text.isEmpty() || !isNameStart(text.charAt(0))) {
            return false;
        }
        for (char character : text.toCharArray()) {
            if (!isNamePart(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return The maximum length of an expression text.
     */
    public static int getMaxLength() {
        return MAX_LENGTH;
    }

    /**
     * @param symbol A symbol.
     * @return The precedence of the infix symbol, higher binding tighter, or -1 if it is none.
     */
    static int getPrecedence(String symbol) {
        for (int level = 0; level < INFIX.length; level++) {
            for (String infix : INFIX[level]) {
                if (infix.equals(symbol)) {
                    return level;
                }
            }
        }
        return -1;
    }

    /**
     * @return The precedence of prefix operators, above all infix ones.
     */
    static int getPrefixPrecedence() {
        return INFIX.length;
    }

    static boolean isNameStart(char character) {
        return Character.isLetter(character) || character == '_';
    }

    static boolean isNamePart(char character) {
        return Character.isLetterOrDigit(character) || character == '_';
    }

    private static boolean isDigit(char character) {
        return character >= '0' && character <= '9';
    }

    /**
     * What the parser needs to know of its surroundings.
     * @param values         The side that reads and writes values.
     * @param refTypes       The type of a variable by its id, or null if it is unknown.
     * @param labelIds       The ids of the variables with a label.
     * @param parameterTypes Which types parameters may have.
     * @param operators      Which operators may be used.
     */
    public record Context(ValueDeseralizationContext values, IntFunction<IValueType<?>> refTypes,
                          Function<String, IntList> labelIds, Predicate<IValueType<?>> parameterTypes,
                          Predicate<IOperator> operators) {
    }

    /**
     * What can be completed or shown at a cursor position.
     * @param methods The method name being typed, or null.
     * @param types   The parameter type being typed, or null.
     * @param call    The innermost call whose arguments hold the cursor, or null.
     */
    public record Completion(@Nullable Methods methods, @Nullable Types types, @Nullable Call call) {
        public static final Completion NONE = new Completion(null, null, null);
    }

    /**
     * A method name being typed after a dot.
     * @param receiverType The type of the receiver, a category if it is not known.
     * @param prefix       The part of the name before the cursor.
     * @param start        The index where the name starts.
     */
    public record Methods(IValueType<?> receiverType, String prefix, int start) {
    }

    /**
     * A parameter type name being typed after a colon.
     * @param prefix The part of the type name before the cursor.
     * @param start  The index where the type name starts.
     */
    public record Types(String prefix, int start) {
    }

    /**
     * A call of an operator.
     * @param operator The operator.
     * @param name     The name it was called by.
     * @param method   If it was called as a method, with its first input as receiver.
     * @param input    The index of the operator input at the cursor, counting the receiver.
     */
    public record Call(IOperator operator, String name, boolean method, int input) {
    }

    /**
     * The parameter list at the start of an expression text.
     * @param names     The parameter names.
     * @param bracketed If the list is in brackets; otherwise it is a single name.
     * @param end       The index after the last parameter name or type.
     */
    public record ParameterList(List<String> names, boolean bracketed, int end) {
    }

    /**
     * A parsed node, with the range of text it was parsed from.
     */
    private record Parsed(ExpressionNode node, int start, int end) {
    }

    /**
     * The text range of a call's arguments, for finding the call at the cursor.
     */
    private static final class CallRange {
        private final IOperator operator;
        private final String name;
        private final boolean method;
        /**
         * The index after the opening bracket.
         */
        private final int open;
        /**
         * The index of the closing bracket, or the text length while it is not closed.
         */
        private int close;
        private final IntList argumentStarts = new IntArrayList();

        private CallRange(IOperator operator, String name, boolean method, int open, int close) {
            this.operator = operator;
            this.name = name;
            this.method = method;
            this.open = open;
            this.close = close;
        }
    }

    /**
     * A recursive descent parser over one text.
     */
    private static final class Parser {

        private final String text;
        @Nullable
        private final Context context;
        /**
         * The cursor position to note completions at, or -1.
         */
        private final int cursor;
        private int pos = 0;
        private int nesting = 0;
        private final List<ExpressionParameter> parameters = new ArrayList<>();
        @Nullable
        private ParameterList parameterList = null;
        @Nullable
        private Methods methods = null;
        @Nullable
        private Types types = null;
        private final List<CallRange> calls = new ArrayList<>();

        private Parser(String text, @Nullable Context context, int cursor) {
            this.text = text;
            this.context = context;
            this.cursor = cursor;
        }

        private Expression parseExpression() throws ExpressionParseException {
            if (text.length() > MAX_LENGTH) {
                throw error(MAX_LENGTH, text.length(), "too_long", MAX_LENGTH);
            }
            if (text.isBlank()) {
                throw error(0, text.length(), "empty");
            }
            parseHeader();
            ExpressionNode body = parseBinary(0).node();
            skipWhitespace();
            if (pos < text.length()) {
                throw unexpected();
            }
            return new Expression(ExpressionTrees.asRoot(body), parameters);
        }

        private void parseHeader() throws ExpressionParseException {
            skipWhitespace();
            int start = pos;
            if (isNameStart(peek())) {
                String name = readName();
                int end = pos;
                skipWhitespace();
                if (readArrow()) {
                    parameterList = new ParameterList(List.of(name), false, end);
                    addParameter(name, start, end, null, end, end);
                    return;
                }
            } else if (peek() == '(' && isBracketedHeader()) {
                parseBracketedHeader();
                return;
            }
            pos = start;
        }

        /**
         * @return If the bracket at the position opens a parameter list: a name followed by a
         * colon, a comma, or a closing bracket and an arrow.
         */
        private boolean isBracketedHeader() {
            int i = skipWhitespace(pos + 1);
            if (!isNameStart(charAt(i))) {
                return false;
            }
            while (isNamePart(charAt(i))) {
                i++;
            }
            i = skipWhitespace(i);
            if (charAt(i) == ':' || charAt(i) == ',') {
                return true;
            } else if (charAt(i) != ')') {
                return false;
            }
            i = skipWhitespace(i + 1);
            return text.startsWith("=>", i) || text.startsWith("->", i);
        }

        private void parseBracketedHeader() throws ExpressionParseException {
            pos++;
            List<String> names = new ArrayList<>();
            List<int[]> ranges = new ArrayList<>();
            int end;
            while (true) {
                skipWhitespace();
                int nameStart = pos;
                String name = readName();
                if (name.isEmpty()) {
                    throw error(pos, pos + 1, "expected_parameter");
                }
                int nameEnd = pos;
                end = nameEnd;
                skipWhitespace();
                int typeStart = -1;
                if (peek() == ':') {
                    pos++;
                    skipWhitespace();
                    typeStart = pos;
                    while (isTypeNamePart(peek())) {
                        pos++;
                    }
                    if (cursor >= typeStart && cursor <= pos) {
                        types = new Types(text.substring(typeStart, cursor), typeStart);
                    }
                    if (typeStart == pos) {
                        throw error(pos, pos + 1, "expected_type");
                    }
                    end = pos;
                    skipWhitespace();
                }
                names.add(name);
                ranges.add(new int[]{nameStart, nameEnd, typeStart, end});
                if (peek() == ',') {
                    pos++;
                } else if (peek() == ')') {
                    pos++;
                    break;
                } else {
                    throw expected(")");
                }
            }
            skipWhitespace();
            if (!readArrow()) {
                throw expected("=>");
            }
            parameterList = new ParameterList(List.copyOf(names), true, end);
            for (int i = 0; i < names.size(); i++) {
                int[] range = ranges.get(i);
                addParameter(names.get(i), range[0], range[1],
                        range[2] >= 0 ? text.substring(range[2], range[3]) : null, range[2], range[3]);
            }
        }

        private void addParameter(String name, int start, int end, @Nullable String typeName, int typeStart, int typeEnd)
                throws ExpressionParseException {
            if (!isValidParameterName(name)) {
                throw error(start, end, "invalid_parameter", name);
            }
            if (getParameterIndex(name) >= 0) {
                throw error(start, end, "duplicate_parameter", name);
            }
            IValueType<?> type = ValueTypes.CATEGORY_ANY;
            if (typeName != null) {
                type = getParameterType(typeName);
                if (type == null) {
                    throw error(typeStart, typeEnd, "unknown_type", typeName);
                }
            }
            parameters.add(new ExpressionParameter(name, type));
        }

        @Nullable
        private IValueType<?> getParameterType(String typeName) {
            for (IValueType<?> type : ValueTypes.REGISTRY.getValueTypes()) {
                if (getTypeName(type).equalsIgnoreCase(typeName)
                        && (context == null || context.parameterTypes().test(type))) {
                    return type;
                }
            }
            return null;
        }

        private int getParameterIndex(String name) {
            for (int i = 0; i < parameters.size(); i++) {
                if (parameters.get(i).name().equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        private Parsed parseBinary(int level) throws ExpressionParseException {
            if (level == INFIX.length) {
                return parseUnary();
            }
            Parsed left = parseBinary(level + 1);
            while (true) {
                skipWhitespace();
                String symbol = readSymbol(INFIX[level]);
                if (symbol == null) {
                    return left;
                }
                IOperator operator = OperatorNames.getInfixOperator(symbol);
                if (operator == null || !isUsable(operator)) {
                    throw error(pos - symbol.length(), pos, "unknown_operator", symbol);
                }
                Parsed right = parseBinary(level + 1);
                left = operator(operator, List.of(left.node(), right.node()), left.start(), right.end());
            }
        }

        private Parsed parseUnary() throws ExpressionParseException {
            skipWhitespace();
            if (text.startsWith(OperatorNames.PREFIX_NOT, pos) && !text.startsWith("!=", pos)) {
                int start = pos;
                pos++;
                IOperator operator = OperatorNames.getPrefixOperator();
                if (operator == null || !isUsable(operator)) {
                    throw error(start, pos, "unknown_operator", OperatorNames.PREFIX_NOT);
                }
                enter();
                Parsed operand = parseUnary();
                nesting--;
                return operator(operator, List.of(operand.node()), start, operand.end());
            }
            return parsePostfix();
        }

        private Parsed parsePostfix() throws ExpressionParseException {
            Parsed receiver = parsePrimary();
            while (true) {
                int save = pos;
                skipWhitespace();
                if (peek() != '.') {
                    pos = save;
                    return receiver;
                }
                pos++;
                skipWhitespace();
                int nameStart = pos;
                String name = readName();
                IValueType<?> receiverType = getType(receiver.node());
                if (cursor >= nameStart && cursor <= pos) {
                    methods = new Methods(receiverType, text.substring(nameStart, cursor), nameStart);
                }
                if (name.isEmpty()) {
                    throw error(pos, pos + 1, "expected_method");
                }
                IOperator operator = OperatorNames.getMethods(receiverType).get(name);
                if (operator == null || !isUsable(operator)) {
                    throw error(nameStart, pos, "unknown_method",
                            Component.translatable(receiverType.getTranslationKey()), name);
                }
                List<ExpressionNode> inputs = new ArrayList<>();
                inputs.add(receiver.node());
                parseArguments(operator, name, true, nameStart, inputs);
                receiver = operator(operator, inputs, receiver.start(), pos);
            }
        }

        private Parsed parsePrimary() throws ExpressionParseException {
            skipWhitespace();
            int start = pos;
            char character = peek();
            if (pos >= text.length()) {
                throw error(pos, pos, "expected_value");
            } else if (character == '(') {
                pos++;
                enter();
                Parsed inner = parseBinary(0);
                nesting--;
                skipWhitespace();
                if (peek() != ')') {
                    throw expected(")");
                }
                pos++;
                return new Parsed(inner.node(), start, pos);
            } else if (character == '?') {
                pos++;
                return new Parsed(ExpressionNode.EMPTY, start, pos);
            } else if (character == '$') {
                return parseReference();
            }
            IValue literal = parseLiteral();
            if (literal != null) {
                return new Parsed(new ExpressionNode.Const(literal), start, pos);
            }
            if (!isNameStart(character)) {
                throw unexpected();
            }
            String name = readName();
            int end = pos;
            skipWhitespace();
            if (peek() == '(') {
                IOperator operator = OperatorNames.getOperator(name);
                if (operator == null || !isUsable(operator)) {
                    throw error(start, end, "unknown_operator", name);
                }
                List<ExpressionNode> inputs = new ArrayList<>();
                parseArguments(operator, name, false, start, inputs);
                return operator(operator, inputs, start, pos);
            }
            pos = end;
            int index = getParameterIndex(name);
            if (index >= 0) {
                return new Parsed(new ExpressionNode.Param(index), start, end);
            }
            IOperator operator = OperatorNames.getOperator(name);
            if (operator != null && isUsable(operator)) {
                return new Parsed(new ExpressionNode.Const(ValueOperator.of(operator)), start, end);
            }
            throw error(start, end, "unknown_name", name);
        }

        /**
         * Parse the bracketed arguments of a call into the inputs, and check their number.
         */
        private void parseArguments(IOperator operator, String name, boolean method, int start,
                                    List<ExpressionNode> inputs) throws ExpressionParseException {
            skipWhitespace();
            if (peek() != '(') {
                throw expected("(");
            }
            pos++;
            CallRange call = new CallRange(operator, name, method, pos, text.length());
            calls.add(call);
            call.argumentStarts.add(pos);
            enter();
            skipWhitespace();
            if (peek() == ')') {
                call.close = pos;
                pos++;
            } else {
                while (true) {
                    inputs.add(parseBinary(0).node());
                    skipWhitespace();
                    if (peek() == ',') {
                        pos++;
                        call.argumentStarts.add(pos);
                    } else if (peek() == ')') {
                        call.close = pos;
                        pos++;
                        break;
                    } else {
                        throw expected(")");
                    }
                }
            }
            nesting--;
            if (inputs.size() != operator.getRequiredInputLength()) {
                throw error(start, pos, "inputs", name, operator.getRequiredInputLength(), inputs.size());
            }
        }

        private Parsed parseReference() throws ExpressionParseException {
            int start = pos;
            pos++;
            char character = peek();
            if (isDigit(character) || (character == '-' && isDigit(charAt(pos + 1)))) {
                int id = readInteger();
                return new Parsed(new ExpressionNode.Ref(id), start, pos);
            }
            String label;
            if (character == '"') {
                label = readString();
            } else if (isNameStart(character)) {
                label = readName();
            } else {
                throw error(start, pos, "invalid_reference");
            }
            IntList ids = context.labelIds().apply(label);
            if (ids == null || ids.isEmpty()) {
                throw error(start, pos, "unknown_label", label);
            } else if (ids.size() > 1) {
                throw error(start, pos, "ambiguous_label", label);
            }
            return new Parsed(new ExpressionNode.Ref(ids.getInt(0)), start, pos);
        }

        /**
         * @return The literal at the position, or null if there is none.
         */
        @Nullable
        private IValue parseLiteral() throws ExpressionParseException {
            char character = peek();
            if (character == '"') {
                return ValueString.of(readString());
            } else if (isDigit(character) || (character == '-' && isDigit(charAt(pos + 1)))) {
                return ValueInteger.of(readInteger());
            }
            for (boolean value : new boolean[]{true, false}) {
                String name = Boolean.toString(value);
                if (text.startsWith(name, pos) && !isNamePart(charAt(pos + name.length()))) {
                    pos += name.length();
                    return ValueBoolean.of(value);
                }
            }
            return null;
        }

        private int readInteger() throws ExpressionParseException {
            int start = pos;
            if (peek() == '-') {
                pos++;
            }
            // Letters directly after the digits belong to the invalid number
            while (isNamePart(peek())) {
                pos++;
            }
            try {
                return Integer.parseInt(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error(start, pos, "invalid_number", text.substring(start, pos));
            }
        }

        private String readString() throws ExpressionParseException {
            int start = pos;
            pos++;
            StringBuilder value = new StringBuilder();
            while (true) {
                if (pos >= text.length() || (peek() == '\\' && pos + 1 >= text.length())) {
                    throw error(start, text.length(), "unterminated_string");
                }
                char character = text.charAt(pos);
                if (character == '"') {
                    pos++;
                    return value.toString();
                } else if (character == '\\') {
                    char escaped = text.charAt(pos + 1);
                    switch (escaped) {
                        case '"', '\\' -> value.append(escaped);
                        case 'n' -> value.append('\n');
                        case 'r' -> value.append('\r');
                        case 't' -> value.append('\t');
                        default -> throw error(pos, pos + 2, "invalid_escape", "\\" + escaped);
                    }
                    pos += 2;
                } else {
                    value.append(character);
                    pos++;
                }
            }
        }

        /**
         * Create an operator node, checking the depth of the tree.
         */
        private Parsed operator(IOperator operator, List<ExpressionNode> inputs, int start, int end)
                throws ExpressionParseException {
            ExpressionNode.Operator node = new ExpressionNode.Operator(operator, inputs);
            if (ExpressionTrees.depth(node) > ExpressionTrees.MAX_DEPTH) {
                throw error(start, end, "too_deep", ExpressionTrees.MAX_DEPTH);
            }
            return new Parsed(node, start, end);
        }

        /**
         * @return The type of a parsed node, a category if it is not known.
         */
        private IValueType<?> getType(ExpressionNode node) {
            IValueType<?> type = ExpressionTypeChecker.getType(node, ExpressionTypeChecker.getParameterTypes(parameters),
                    context != null ? context.refTypes() : id -> null);
            return type != null ? type : ValueTypes.CATEGORY_ANY;
        }

        private boolean isUsable(IOperator operator) {
            return context == null || context.operators().test(operator);
        }

        @Nullable
        private Call getCallAtCursor() {
            CallRange found = null;
            for (CallRange call : calls) {
                if (cursor >= call.open && cursor <= call.close && (found == null || call.open > found.open)) {
                    found = call;
                }
            }
            if (found == null) {
                return null;
            }
            int input = found.method ? 0 : -1;
            for (int start : found.argumentStarts) {
                if (start <= cursor) {
                    input++;
                }
            }
            return new Call(found.operator, found.name, found.method, input);
        }

        private void enter() throws ExpressionParseException {
            if (++nesting > MAX_NESTING) {
                throw error(pos - 1, pos, "too_deep", ExpressionTrees.MAX_DEPTH);
            }
        }

        private boolean readArrow() {
            if (text.startsWith("=>", pos) || text.startsWith("->", pos)) {
                pos += 2;
                return true;
            }
            return false;
        }

        @Nullable
        private String readSymbol(String[] symbols) {
            for (String symbol : symbols) {
                if (text.startsWith(symbol, pos)) {
                    pos += symbol.length();
                    return symbol;
                }
            }
            return null;
        }

        private String readName() {
            int start = pos;
            if (isNameStart(peek())) {
                while (isNamePart(peek())) {
                    pos++;
                }
            }
            return text.substring(start, pos);
        }

        private void skipWhitespace() {
            pos = skipWhitespace(pos);
        }

        private int skipWhitespace(int index) {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
                index++;
            }
            return index;
        }

        private char peek() {
            return charAt(pos);
        }

        /**
         * @return The character at an index, or 0 past the end.
         */
        private char charAt(int index) {
            return index >= 0 && index < text.length() ? text.charAt(index) : 0;
        }

        private ExpressionParseException unexpected() {
            if (pos >= text.length()) {
                return error(pos, pos, "unexpected_end");
            }
            int end = pos + 1;
            if (isNamePart(text.charAt(pos))) {
                while (isNamePart(charAt(end))) {
                    end++;
                }
            }
            return error(pos, end, "unexpected", text.substring(pos, end));
        }

        private ExpressionParseException expected(String symbol) {
            return error(pos, Math.min(pos + 1, text.length()), "expected", symbol);
        }

        private ExpressionParseException error(int start, int end, String key, Object... args) {
            return new ExpressionParseException(start, Math.max(start, Math.min(end, text.length())),
                    Component.translatable("expression.integrateddynamics.parse." + key, args));
        }
    }
}
