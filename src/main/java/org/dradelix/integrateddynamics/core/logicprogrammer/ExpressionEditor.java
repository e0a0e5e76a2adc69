/*
 * Keeps an expression tree being edited, a cursor path to one operator node in it, and the
 * reference types known so far, and changes them through small edit actions encoded as NBT
 * compound tags. The static actionX builders write a type under key "a" plus a path. apply decodes
 * a tag, checks path and slot against the current cursor, and routes it to setChild, navigate or
 * the parameter methods, which all hand the new tree to edit so the cached type check is dropped
 * and stale source text cleared. Reference types, set by setRefType or inferMissingRefTypes, feed
 * check(), which caches its result until the next change. Static helpers decide what is editable,
 * which parameter types are allowed, parse text within a node cap and turn plain text into slot
 * values.
 */
package org.dradelix.integrateddynamics.core.logicprogrammer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueTypeCategory;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.logicprogrammer.IConfigRenderPattern;
import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParseException;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParser;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTrees;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeString;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * Editing state of an expression and the serialized {@linkplain CompoundTag actions} that edit it.
 * <p>
 * Holds the expression being edited, its optional source text, an edit path for navigating the
 * tree and per-reference-id picked or inferred types.
 */
public class ExpressionEditor {

    /**
     * Action type strings stored under key "a"; applyUnsafe switches on them, so they must stay
     * distinct. The first four are slot actions, which applyUnsafe only accepts when their path
     * equals the current edit path.
     */
    public static final String ACTION_CONST = "const";
    public static final String ACTION_OPERATOR = "op";
    public static final String ACTION_PARAM = "param";
    public static final String ACTION_CLEAR = "clear";
    public static final String ACTION_NAVIGATE = "nav";
    public static final String ACTION_ADD_PARAM = "addparam";
    public static final String ACTION_REMOVE_PARAM = "rmparam";
    public static final String ACTION_RENAME_PARAM = "renameparam";
    public static final String ACTION_PARAM_TYPE = "paramtype";
    public static final String ACTION_SET = "set";

    /**
     * Upper bound on the node count of an editable expression.
     */
    public static final int MAX_NODES = 1024;

    /**
     * Names tried in this order by getNewParameterName before it falls back to "p" followed by a
     * number.
     */
    private static final String[] DEFAULT_PARAM_NAMES = {"x", "y", "z", "a", "b", "c", "d", "e"};

    /**
     * Replaced rather than mutated: every edit builds a new Expression through its with-methods
     * and swaps it in.
     */
    private Expression expression;
    /**
     * Source text the expression was parsed from; edit sets it to null as soon as the tree
     * actually changes, so it never describes a different tree.
     */
    @Nullable
    private String text;
    /**
     * Child indices from the root down to the node being edited; empty means the root.
     * getCurrentNode casts the node here to an operator, so only navigate (which checks for an
     * operator path) and setExpression (which resets to the root) assign it.
     */
    private int[] editPath;
    /**
     * Types keyed by reference variable id. This class only adds entries; a null from setRefType
     * leaves an existing entry in place, and setExpression keeps the map.
     */
    private final Int2ObjectMap<IValueType<?>> refTypes = new Int2ObjectOpenHashMap<>();
    /**
     * Cached result of check(); every method that changes the tree, parameters or reference types
     * sets it back to null.
     */
    @Nullable
    private ExpressionTypeChecker.Result lastResult;

    /**
     * Starts with an empty operator node for the given operator as root, the cursor at the root
     * and no source text.
     */
    public ExpressionEditor(IOperator rootOperator) {
        this.expression = new Expression(ExpressionNode.Operator.ofEmpty(rootOperator));
        this.editPath = new int[0];
    }

    public Expression getExpression() {
        return expression;
    }

    @Nullable
    public String getText() {
        return text;
    }

    /**
     * @return A copy of all picked or inferred reference types.
     */
    public Map<Integer, IValueType<?>> getKnownRefTypes() {
        // A copy, so callers cannot change the editor's map; unlike getRefTypes it also holds ids
        // no longer used in the tree.
        return new HashMap<>(this.refTypes);
    }

    public void setExpression(Expression expression) {
        setExpression(expression, null);
    }

    /**
     * Resets the cursor to the root because the old path may not exist in the new tree; known
     * reference types are kept.
     */
    public void setExpression(Expression expression, @Nullable String text) {
        this.expression = expression;
        this.text = text;
        this.editPath = new int[0];
        this.lastResult = null;
    }

    public int[] getEditPath() {
        return editPath;
    }

    /**
     * Relies on editPath always pointing at an operator node.
     */
    public ExpressionNode.Operator getCurrentNode() {
        return (ExpressionNode.Operator) ExpressionTrees.get(this.expression.root(), this.editPath);
    }

    public IOperator getCurrentOperator() {
        return getCurrentNode().operator();
    }

    /**
     * The slot must lie within the current node's children, or the list lookup throws.
     */
    public ExpressionNode getChild(int slot) {
        return getCurrentNode().children().get(slot);
    }

    public int getSlotCount() {
        return getCurrentNode().children().size();
    }

    /**
     * Slots past the operator's declared input types accept anything: with two input types, slot 2
     * yields CATEGORY_ANY.
     */
    public IValueType<?> getExpectedType(int slot) {
        IValueType<?>[] inputTypes = getCurrentOperator().getInputTypes();
        return slot < inputTypes.length ? inputTypes[slot] : ValueTypes.CATEGORY_ANY;
    }

    public void setRefType(int variableId, @Nullable IValueType<?> type) {
        if (type != null) {
            this.refTypes.put(variableId, type);
        }
        this.lastResult = null;
    }

    public boolean hasRefType(int variableId) {
        return this.refTypes.containsKey(variableId);
    }

    @Nullable
    public IValueType<?> getRefType(int variableId) {
        return this.refTypes.get(variableId);
    }

    /**
     * @return The known/inferred types of all reference ids in the expression.
     */
    public Map<Integer, IValueType<?>> getRefTypes() {
        // Filters the stored types down to ids that the current tree references, skipping ids
        // without a known type.
        Map<Integer, IValueType<?>> result = new HashMap<>();
        for (int id : ExpressionTrees.getRefIds(this.expression.root())) {
            IValueType<?> type = this.refTypes.get(id);
            if (type != null) {
                result.put(id, type);
            }
        }
        return result;
    }

    /**
     * For every reference id used directly as an argument of an operator whose input type at
     * that position is concrete (not a category), set that type, if not already known.
     */
    public void inferMissingRefTypes() {
        // Only fills gaps; ids that already have a type keep it.
        inferMissingRefTypes(this.expression.root());
        this.lastResult = null;
    }

    /**
     * Walks depth-first, checking each child before descending into it, so earlier slots and their
     * subtrees are seen first. If id 3 sits in a slot typed integer and later in a slot typed
     * string, integer is stored and the second one is skipped by the containsKey test. Category
     * input types are never stored, and slots past the declared input types are skipped.
     */
    private void inferMissingRefTypes(ExpressionNode node) {
        if (node instanceof ExpressionNode.Operator op) {
            IValueType<?>[] inputTypes = op.operator().getInputTypes();
            for (int i = 0; i < op.children().size(); i++) {
                ExpressionNode child = op.children().get(i);
                if (child instanceof ExpressionNode.Ref ref) {
                    if (!this.refTypes.containsKey(ref.variableId()) && i < inputTypes.length && !(inputTypes[i] instanceof IValueTypeCategory)) {
                        this.refTypes.put(ref.variableId(), inputTypes[i]);
                    }
                }
                inferMissingRefTypes(child);
            }
        }
    }

    /**
     * @return Type-check the entire expression with the currently known reference types.
     */
    public ExpressionTypeChecker.Result check() {
        // Reuses the cached result until an edit, setRefType or inferMissingRefTypes clears it.
        if (this.lastResult == null) {
            this.lastResult = ExpressionTypeChecker.check(this.expression, this.refTypes::get);
        }
        return this.lastResult;
    }

    /**
     * @param path A path, relative to the expression root.
     * @return The operators found at each prefix of that path, starting at the root.
     */
    public List<IOperator> getOperatorsAlongPath(int[] path) {
        // Runs to i equal to path.length so both the root (empty prefix) and the full path are
        // visited. For path [1, 0] it looks at the root, the root's child 1 and that node's child
        // 0; nodes that are not operators add nothing.
        List<IOperator> operators = new ArrayList<>();
        for (int i = 0; i <= path.length; i++) {
            ExpressionNode node = ExpressionTrees.get(this.expression.root(), Arrays.copyOf(path, i));
            if (node instanceof ExpressionNode.Operator op) {
                operators.add(op.operator());
            }
        }
        return operators;
    }

    /**
     * Replace a slot of the current operator.
     * @param slot The slot to change.
     * @param node The new node for the slot.
     */
    public void setChild(int slot, ExpressionNode node) {
        // Out-of-range slots are ignored silently rather than throwing.
        if (slot < 0 || slot >= getSlotCount()) {
            return;
        }
        Expression edited = this.expression;
        // If an untyped parameter is placed into a slot with a concrete expected type, give the parameter that type
        if (node instanceof ExpressionNode.Param param && param.index() < edited.parameters().size()) {
            ExpressionParameter parameter = edited.parameters().get(param.index());
            IValueType<?> expectedType = getExpectedType(slot);
            // Only parameters still typed CATEGORY_ANY are narrowed, and only to a slot type that
            // isParameterType accepts, so a parameter the user typed by hand is left alone.
            if (parameter.type() == ValueTypes.CATEGORY_ANY && expectedType != ValueTypes.CATEGORY_ANY && isParameterType(expectedType)) {
                List<ExpressionParameter> parameters = new ArrayList<>(edited.parameters());
                parameters.set(param.index(), parameter.withType(expectedType));
                edited = edited.withParameters(parameters);
            }
        }
        // The target path is the cursor plus the slot. The parameter retyping and the tree change
        // reach edit together as one new expression.
        edit(edited.withRoot(ExpressionTrees.replace(edited.root(), ExpressionTrees.append(this.editPath, slot), node)));
    }

    /**
     * Navigate to a valid path, relative to the expression root.
     * @param path The new path.
     * @return If the path was navigated to.
     */
    public boolean navigate(int[] path) {
        // Returns false for the current path as well, so NAVIGATED is only reported when the
        // cursor actually moves. The given array is stored as is.
        if (ExpressionTrees.isOperatorPath(this.expression.root(), path) && !Arrays.equals(path, this.editPath)) {
            this.editPath = path;
            return true;
        }
        return false;
    }

    /**
     * Add a new parameter, with a new default name and the any-type category as type.
     * @return The new parameter index.
     */
    public int addParameter() {
        // The new parameter is appended, so its index is always the last one and never negative.
        List<ExpressionParameter> parameters = new ArrayList<>(this.expression.parameters());
        String name = getNewParameterName(parameters.stream().map(ExpressionParameter::name).toList());
        parameters.add(new ExpressionParameter(name, ValueTypes.CATEGORY_ANY));
        edit(this.expression.withParameters(parameters));
        return parameters.size() - 1;
    }

    /**
     * With existing names [x, y] it returns z. Once all eight defaults are taken it counts up from
     * the number of existing names: with eight names it tries p8, then p9 if p8 exists.
     */
    public static String getNewParameterName(List<String> existingNames) {
        for (String name : DEFAULT_PARAM_NAMES) {
            if (!existingNames.contains(name)) {
                return name;
            }
        }
        int i = existingNames.size();
        while (existingNames.contains("p" + i)) {
            i++;
        }
        return "p" + i;
    }

    /**
     * Add a new parameter to the parameter list in the given expression text.
     * If no parameter list is present yet, one is added at the start of the expression.
     * @param text The current expression text.
     * @param context The parser context used to parse the given text.
     * @return The new expression text, with the added parameter.
     */
    public static String addParameterToText(String text, ExpressionParser.Context context) {
        // A null result means the text has no parameter list yet.
        ExpressionParser.ParameterList parameterList = ExpressionParser.getParameterList(text, context);
        if (parameterList == null) {
            // With no existing names the first default is x, so "1 + 2" becomes "x => 1 + 2".
            return getNewParameterName(List.of()) + " => " + text;
        }
        String name = getNewParameterName(parameterList.names());
        // In the bracketed case the new name is spliced in at the list's end offset, after the
        // existing names.
        if (parameterList.bracketed()) {
            return text.substring(0, parameterList.end()) + ", " + name + text.substring(parameterList.end());
        } else {
            // Only a single parameter without brackets, as in `x => ...`
            int begin = parameterList.end() - parameterList.names().get(0).length();
            // Wraps the single name in brackets with the new one: for "x => x" with an end offset
            // of 1, begin is 0 and the result is "(x, y) => x".
            return text.substring(0, begin) + "(" + parameterList.names().get(0) + ", " + name + ")" + text.substring(parameterList.end());
        }
    }

    /**
     * Remove a parameter.
     * @param parameterIndex The parameter index to remove.
     */
    public void removeParameter(int parameterIndex) {
        // Out-of-range indices are ignored.
        if (parameterIndex < 0 || parameterIndex >= this.expression.parameters().size()) {
            return;
        }
        List<ExpressionParameter> parameters = new ArrayList<>(this.expression.parameters());
        parameters.remove(parameterIndex);
        // Builds a new Expression from the root after ExpressionTrees.removeParam and the
        // shortened list, so tree and parameter list change in one edit.
        edit(new Expression(ExpressionTrees.removeParam(this.expression.root(), parameterIndex), parameters));
    }

    /**
     * Rename a parameter.
     * @param parameterIndex The parameter index.
     * @param name The new parameter name; invalid characters are stripped and it is cut to 16 characters.
     */
    public void renameParameter(int parameterIndex, String name) {
        // Out-of-range indices are ignored.
        if (parameterIndex < 0 || parameterIndex >= this.expression.parameters().size()) {
            return;
        }
        name = sanitizeParameterName(name);
        // After sanitizing, a name the parser rejects (an empty result, for example) is dropped
        // without any change.
        if (!ExpressionParser.isValidParameterName(name)) {
            return;
        }
        List<ExpressionParameter> parameters = new ArrayList<>(this.expression.parameters());
        parameters.set(parameterIndex, parameters.get(parameterIndex).withName(name));
        edit(this.expression.withParameters(parameters));
    }

    /**
     * Change a parameter's type, if the type is a valid parameter type.
     * @param parameterIndex The parameter index.
     * @param type The new parameter type.
     */
    public void setParameterType(int parameterIndex, IValueType<?> type) {
        // Does nothing for out-of-range indices or types isParameterType rejects.
        if (parameterIndex < 0 || parameterIndex >= this.expression.parameters().size() || !isParameterType(type)) {
            return;
        }
        List<ExpressionParameter> parameters = new ArrayList<>(this.expression.parameters());
        parameters.set(parameterIndex, parameters.get(parameterIndex).withType(type));
        edit(this.expression.withParameters(parameters));
    }

    /**
     * @param expectedType A slot's expected type.
     * @param operator The operator placed into the slot.
     * @param forceValue If the operator must be picked as value whenever the slot accepts operators.
     * @return If the operator is placed into the slot as an operator value.
     */
    public static boolean isPickedAsValue(IValueType<?> expectedType, IOperator operator, boolean forceValue) {
        // Returns false when the slot cannot hold operator values at all. Otherwise returns true
        // when forced, or when the slot type is exactly OPERATOR and the operator's own output is
        // not an operator. In an OPERATOR slot, an operator returning an integer is taken as a
        // value, while one returning an operator is not.
        if (!ValueHelpers.correspondsTo(expectedType, ValueTypes.OPERATOR)) {
            return false;
        }
        return forceValue
                || (expectedType == ValueTypes.OPERATOR && !ValueHelpers.correspondsTo(operator.getOutputType(), ValueTypes.OPERATOR));
    }

    /**
     * @param type A value type.
     * @return If the type is a useable expression parameter type.
     */
    public static boolean isParameterType(IValueType<?> type) {
        if (type == ValueTypes.CATEGORY_ANY || type == ValueTypes.CATEGORY_NUMBER) {
            return true; // The two type categories useful for parameters
        }
        // Only concrete (non-category) types that are registered under their own name
        return !type.isCategory() && ValueTypes.REGISTRY.getValueType(type.getUniqueName()) == type;
    }

    /**
     * @return The parameter types, in a logical order.
     */
    public static List<IValueType<?>> getParameterTypes() {
        // Order is the two categories first, then the logic programmer element types, then every
        // remaining accepted registry type sorted by unique name. The contains check keeps types
        // from being listed twice.
        List<IValueType<?>> types = new ArrayList<>(List.of(ValueTypes.CATEGORY_ANY, ValueTypes.CATEGORY_NUMBER));
        types.addAll(ValueTypeLPElementType.getElementValueTypes());
        ValueTypes.REGISTRY.getValueTypes().stream()
                .filter(t -> !types.contains(t) && isParameterType(t))
                .sorted(Comparator.comparing(t -> t.getUniqueName().toString()))
                .forEach(types::add);
        return types;
    }

    /**
     * @param operator An operator.
     * @return If the operator can appear as a node in an edited expression tree, i.e. it has a
     * render pattern with a slot for each required input.
     */
    public static boolean isEditable(IOperator operator) {
        // Rejects operators with no pattern or the NONE pattern, and ones whose slot count differs
        // from their required input count.
        IConfigRenderPattern pattern = operator.getRenderPattern();
        return pattern != null && pattern != IConfigRenderPattern.NONE
                && pattern.getSlotPositions().length == operator.getRequiredInputLength();
    }

    /**
     * An expression is editable if its root is an operator, it is not too large, its parameters
     * have valid, unique names and valid types, and all of its operators are editable.
     */
    public static boolean isEditable(Expression expression) {
        // The cheap root and size checks run before the per-parameter and per-operator walks.
        if (!(expression.root() instanceof ExpressionNode.Operator) || ExpressionTrees.countNodes(expression.root()) > MAX_NODES) {
            return false;
        }
        List<ExpressionParameter> parameters = expression.parameters();
        for (int i = 0; i < parameters.size(); i++) {
            ExpressionParameter parameter = parameters.get(i);
            if (!ExpressionParser.isValidParameterName(parameter.name()) || !isParameterType(parameter.type())) {
                return false;
            }
            // Compares each name with every earlier one, so any duplicate name makes the
            // expression non-editable.
            for (int j = 0; j < i; j++) {
                if (parameters.get(j).name().equals(parameter.name())) {
                    return false;
                }
            }
        }
        return areOperatorsEditable(expression.root());
    }

    /**
     * Recurses through operator nodes only; constants, references, parameters and empty nodes
     * count as editable.
     */
    private static boolean areOperatorsEditable(ExpressionNode node) {
        if (node instanceof ExpressionNode.Operator op) {
            if (!isEditable(op.operator())) {
                return false;
            }
            for (ExpressionNode child : op.children()) {
                if (!areOperatorsEditable(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Create a parser context that uses this class's parameter type and operator editability checks.
     * @param values The value deseralization context.
     * @param refTypes The reference type resolver.
     * @param labelIds The label id resolver.
     * @return The parser context.
     */
    public static ExpressionParser.Context getParserContext(ValueDeseralizationContext values, IntFunction<IValueType<?>> refTypes,
                                                            Function<String, IntList> labelIds) {
        // Hands the parser this class's parameter type and operator checks as method references,
        // so parsed text obeys the same rules as the editor.
        return new ExpressionParser.Context(values, refTypes, labelIds, ExpressionEditor::isParameterType, ExpressionEditor::isEditable);
    }

    /**
     * Parse an expression, rejecting expressions that are too large.
     * @param text The expression text.
     * @param context The parser context, best created with {@link #getParserContext}.
     * @return The parsed expression.
     * @throws ExpressionParseException On malformed or too large expressions.
     */
    public static Expression parse(String text, ExpressionParser.Context context) throws ExpressionParseException {
        // The node cap is checked after a full parse. An oversized result is reported at position
        // 0 with MAX_NODES as the message argument.
        Expression expression = ExpressionParser.parse(text, context);
        if (ExpressionTrees.countNodes(expression.root()) > MAX_NODES) {
            throw new ExpressionParseException(0, Component.translatable("expression.integrateddynamics.parse.too_large", MAX_NODES));
        }
        return expression;
    }

    /**
     * Strip all invalid characters from a parameter name, and cut it to 16 characters.
     * @param name A candidate parameter name.
     * @return The sanitized parameter name.
     */
    public static String sanitizeParameterName(String name) {
        // Keeps whatever Character.isLetterOrDigit accepts, so non-ASCII letters and digits
        // survive. "my var!" becomes "myvar". The 16-character cut happens after stripping, and
        // the result may be empty.
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            }
        }
        String sanitized = sb.toString();
        return sanitized.length() > ExpressionTrees.MAX_PARAMETER_NAME_LENGTH
                ? sanitized.substring(0, ExpressionTrees.MAX_PARAMETER_NAME_LENGTH) : sanitized;
    }

    /**
     * Common header of every action: type under "a", target path under "path".
     */
    private static CompoundTag action(String type, int[] path) {
        CompoundTag tag = new CompoundTag();
        tag.putString("a", type);
        tag.putIntArray("path", path);
        return tag;
    }

    /**
     * The value is written with the same serialization that the const action reads back with
     * ValueHelpers.deserialize.
     */
    public static CompoundTag actionConst(ValueDeseralizationContext valueDeseralizationContext, int[] path, int slot, IValue value) {
        CompoundTag tag = action(ACTION_CONST, path);
        tag.putInt("slot", slot);
        tag.put("value", ValueHelpers.serialize(valueDeseralizationContext, value));
        return tag;
    }

    /**
     * The operator is stored by unique name and resolved again through Operators.REGISTRY when
     * applied.
     */
    public static CompoundTag actionOperator(int[] path, int slot, IOperator operator) {
        CompoundTag tag = action(ACTION_OPERATOR, path);
        tag.putInt("slot", slot);
        tag.putString("operator", operator.getUniqueName().toString());
        return tag;
    }

    public static CompoundTag actionParam(int[] path, int slot, int parameterIndex) {
        CompoundTag tag = action(ACTION_PARAM, path);
        tag.putInt("slot", slot);
        tag.putInt("index", parameterIndex);
        return tag;
    }

    public static CompoundTag actionClear(int[] path, int slot) {
        CompoundTag tag = action(ACTION_CLEAR, path);
        tag.putInt("slot", slot);
        return tag;
    }

    public static CompoundTag actionNavigate(int[] path) {
        return action(ACTION_NAVIGATE, path);
    }

    /**
     * Parameter actions carry an empty path; applyUnsafe only compares the path for slot actions.
     */
    public static CompoundTag actionAddParam() {
        return action(ACTION_ADD_PARAM, new int[0]);
    }

    public static CompoundTag actionRemoveParam(int parameterIndex) {
        CompoundTag tag = action(ACTION_REMOVE_PARAM, new int[0]);
        tag.putInt("index", parameterIndex);
        return tag;
    }

    public static CompoundTag actionRenameParam(int parameterIndex, String name) {
        CompoundTag tag = action(ACTION_RENAME_PARAM, new int[0]);
        tag.putInt("index", parameterIndex);
        tag.putString("name", name);
        return tag;
    }

    /**
     * The expression is always written; the text is only added when it fits the parser's maximum
     * length.
     */
    public static CompoundTag actionSet(ValueDeseralizationContext valueDeseralizationContext, Expression expression, @Nullable String text) {
        CompoundTag tag = action(ACTION_SET, new int[0]);
        tag.put("expression", ExpressionTrees.serialize(valueDeseralizationContext, expression));
        if (text != null && text.length() <= ExpressionParser.getMaxLength()) {
            tag.putString("text", text);
        }
        return tag;
    }

    /**
     * @param action An action.
     * @return The optional original expression text of a set-action.
     */
    @Nullable
    public static String readSetActionText(CompoundTag action) {
        // Missing, non-string and too-long text all read as null.
        if (!action.contains("text", Tag.TAG_STRING)) {
            return null;
        }
        String text = action.getString("text");
        return text.length() <= ExpressionParser.getMaxLength() ? text : null;
    }

    /**
     * @param valueDeseralizationContext The value deseralization context.
     * @param action An action.
     * @return The expression of a set-action, or null if the action was invalid/non-editable.
     */
    @Nullable
    public static Expression readSetAction(ValueDeseralizationContext valueDeseralizationContext, CompoundTag action) {
        // apply returns NONE for set actions, so they are read through this method and
        // readSetActionText. Any deserialization error or a non-editable result gives null.
        if (ACTION_SET.equals(action.getString("a")) && action.contains("expression", Tag.TAG_COMPOUND)) {
            try {
                Expression expression = ExpressionTrees.deserialize(valueDeseralizationContext, action.getCompound("expression"));
                return isEditable(expression) ? expression : null;
            } catch (EvaluationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The type is stored by unique name and looked up again in ValueTypes.REGISTRY when applied.
     */
    public static CompoundTag actionParamType(int parameterIndex, IValueType<?> type) {
        CompoundTag tag = action(ACTION_PARAM_TYPE, new int[0]);
        tag.putInt("index", parameterIndex);
        tag.putString("type", type.getUniqueName().toString());
        return tag;
    }

    /**
     * Apply a serialized action, as produced by the actionX methods.
     * @param valueDeseralizationContext The value deseralization context.
     * @param action The action.
     * @return The result of the action.
     */
    public ActionResult apply(ValueDeseralizationContext valueDeseralizationContext, CompoundTag action) {
        // Any RuntimeException turns into NONE. Every change reaches state through edit at the
        // end, so a throw before that point leaves the expression unchanged.
        try {
            return applyUnsafe(valueDeseralizationContext, action);
        } catch (RuntimeException e) {
            return ActionResult.NONE;
        }
    }

    protected ActionResult applyUnsafe(ValueDeseralizationContext valueDeseralizationContext, CompoundTag action) {
        String actionType = action.getString("a");
        // Missing keys read as CompoundTag defaults: an empty path and slot 0.
        int[] path = action.getIntArray("path");
        int slot = action.getInt("slot");
        boolean slotAction = actionType.equals(ACTION_CONST) || actionType.equals(ACTION_OPERATOR) || actionType.equals(ACTION_PARAM) || actionType.equals(ACTION_CLEAR);
        // Slot actions must target the node currently being edited, so an action built for another
        // path, or an out-of-range slot, is rejected.
        if (slotAction && (!Arrays.equals(path, this.editPath) || slot < 0 || slot >= getSlotCount())) {
            return ActionResult.NONE;
        }
        switch (actionType) {
            case ACTION_CONST:
                IValue value;
                try {
                    // Both a deserialization exception and a null value mean the action is
                    // dropped.
                    value = ValueHelpers.deserialize(valueDeseralizationContext, action.getCompound("value"));
                } catch (IllegalArgumentException e) {
                    return ActionResult.NONE;
                }
                if (value == null) {
                    return ActionResult.NONE;
                }
                setChild(slot, new ExpressionNode.Const(value));
                return ActionResult.SLOT_CHANGED;
            case ACTION_OPERATOR:
                // The new operator would sit at depth editPath.length + 1. A cursor of depth 63 is
                // refused (64 ≥ 64), while depth 62 still works.
                if (this.editPath.length + 1 >= ExpressionTrees.MAX_DEPTH) {
                    return ActionResult.NONE; // Limit the expression depth
                }
                // Malformed identifiers make ResourceLocation.parse throw, which apply turns into
                // NONE.
                IOperator operator = Operators.REGISTRY.getOperator(ResourceLocation.parse(action.getString("operator")));
                if (operator == null || !isEditable(operator)) {
                    return ActionResult.NONE;
                }
                setChild(slot, ExpressionNode.Operator.ofEmpty(operator));
                return ActionResult.SLOT_CHANGED;
            case ACTION_PARAM:
                // Indices outside the parameter list give NONE rather than a dangling parameter
                // node.
                int index = action.getInt("index");
                if (index >= 0 && index < this.expression.parameters().size()) {
                    setChild(slot, new ExpressionNode.Param(index));
                    return ActionResult.SLOT_CHANGED;
                }
                return ActionResult.NONE;
            case ACTION_CLEAR:
                // Clearing puts the shared EMPTY node in the slot.
                setChild(slot, ExpressionNode.EMPTY);
                return ActionResult.SLOT_CHANGED;
            case ACTION_NAVIGATE:
                return navigate(path) ? ActionResult.NAVIGATED : ActionResult.NONE;
            case ACTION_ADD_PARAM:
                // addParameter never returns a negative index, so this branch reports CHANGED.
                return addParameter() >= 0 ? ActionResult.CHANGED : ActionResult.NONE;
            case ACTION_REMOVE_PARAM:
                removeParameter(action.getInt("index"));
                return ActionResult.CHANGED;
            case ACTION_RENAME_PARAM:
                // The name must be a string tag; the index range and name validity are checked by
                // renameParameter.
                if (!action.contains("name", Tag.TAG_STRING)) {
                    return ActionResult.NONE;
                }
                renameParameter(action.getInt("index"), action.getString("name"));
                return ActionResult.CHANGED;
            case ACTION_PARAM_TYPE:
                // Unknown type names give NONE; setParameterType then filters types that are not
                // valid parameter types.
                IValueType<?> type = ValueTypes.REGISTRY.getValueType(ResourceLocation.parse(action.getString("type")));
                if (type == null) {
                    return ActionResult.NONE;
                }
                setParameterType(action.getInt("index"), type);
                return ActionResult.CHANGED;
            default:
                return ActionResult.NONE;
        }
    }

    /**
     * Central sink for every tree or parameter change. Only a structurally different expression
     * drops the text, while the type-check cache is always cleared.
     */
    private void edit(Expression edited) {
        // The source text no longer matches a changed expression
        if (!edited.equals(this.expression)) {
            this.text = null;
        }
        this.expression = edited;
        this.lastResult = null;
    }

    /**
     * Parse a scalar text string as a value of the given expected type, like the expression parser.
     * @param expectedType The expected type
     * @param text The value text.
     * @return The value, or null if the text did not match the expected type.
     */
    @Nullable
    public static IValue parseValue(IValueType<?> expectedType, String text) {
        // Tries a parsed literal whose type fits the slot first. Category slots then fall back to
        // the raw text as a string, but only for non-empty text and only if the category accepts
        // strings. Concrete types edited as strings are parsed by their type, with any failure
        // mapped to null; other cases give null.
        IValue literal = ExpressionParser.parseLiteral(text);
        if (literal != null && ValueHelpers.correspondsTo(expectedType, literal.getType())) {
            return literal;
        } else if (expectedType.isCategory()) {
            // Category slots fall back to a string value
            IValue string = ValueTypeString.ValueString.of(text);
            return !text.isEmpty() && ValueHelpers.correspondsTo(expectedType, string.getType()) ? string : null;
        } else if (expectedType.createLogicProgrammerElement() instanceof ValueTypeStringLPElement) {
            try {
                return ValueHelpers.parseString(expectedType, text);
            } catch (EvaluationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @param expectedType A slot's expected type.
     * @return If the slot can be edited as plain text
     */
    public static boolean isTextEditable(IValueType<?> expectedType) {
        // Category slots are text-editable when they accept strings or integers; concrete types
        // are decided by the kind of logic programmer element they create.
        if (expectedType.isCategory()) {
            return ValueHelpers.correspondsTo(expectedType, ValueTypes.STRING)
                    || ValueHelpers.correspondsTo(expectedType, ValueTypes.INTEGER);
        }
        IValueTypeLogicProgrammerElement element = expectedType.createLogicProgrammerElement();
        return element instanceof ValueTypeStringLPElement || element instanceof ValueTypeBooleanLPElement;
    }

    /**
     * Outcome of apply, telling the caller whether nothing happened, the whole expression changed,
     * one slot of the current node changed, or the cursor moved.
     */
    public enum ActionResult {
        /**
         * The action was invalid, and did nothing.
         */
        NONE,
        /**
         * The expression changed.
         */
        CHANGED,
        /**
         * A slot in the current node changed.
         */
        SLOT_CHANGED,
        /**
         * The edit path changed.
         */
        NAVIGATED
    }
}
