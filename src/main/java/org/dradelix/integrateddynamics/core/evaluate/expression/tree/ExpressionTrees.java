/*
 * Converts expression trees of operator, variable-ref, constant, parameter and empty nodes to and
 * from NBT compound tags, and provides helpers that inspect or rebuild such trees. Serialization
 * writes the root recursively plus an optional parameter list. Deserialization reads the
 * parameters first, so that parameter nodes can be range-checked against their count, and bounds
 * recursion depth. Nodes are addressed by int arrays of child indices from the root, which get,
 * replace, isOperatorPath, append and parent share. Editing helpers build new nodes instead of
 * changing the given ones. The plain-operator helpers convert between an operator over variable
 * refs and an Expression.
 */
package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * Static helper methods for working with {@link ExpressionNode} trees.
 */
public final class ExpressionTrees {

    /**
     * The maximum tree depth (inclusive).
     */
    public static final int MAX_DEPTH = 64;
    /**
     * The maximum parameter name length.
     */
    public static final int MAX_PARAMETER_NAME_LENGTH = 16;

    /**
     * Short keys used inside the stored tags; changing any of these strings makes previously
     * written tags unreadable by the deserialize methods.
     */
    private static final String KEY_KIND = "k";
    private static final String KEY_OPERATOR = "op";
    private static final String KEY_CHILDREN = "c";
    private static final String KEY_ID = "id";
    private static final String KEY_VALUE_TYPE = "t";
    private static final String KEY_VALUE = "v";
    private static final String KEY_INDEX = "i";
    private static final String KEY_ROOT = "root";
    private static final String KEY_PARAMETERS = "params";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";

    /**
     * Kind bytes written under KEY_KIND and switched on in deserializeNode. CompoundTag.getByte
     * reads a missing key as 0, which matches KIND_OPERATOR.
     */
    private static final byte KIND_OPERATOR = 0;
    private static final byte KIND_REF = 1;
    private static final byte KIND_CONST = 2;
    private static final byte KIND_PARAM = 3;
    private static final byte KIND_EMPTY = 4;

    /**
     * Only static members, so the class is never instantiated.
     */
    private ExpressionTrees() {
    }

    /**
     * Serialize a single tree (root plus its parameter metadata).
     *
     * @param valueDeseralizationContext The deserialization context.
     * @param expression                 The expression to serialize.
     * @return The serialized tag.
     */
    public static CompoundTag serialize(ValueDeseralizationContext valueDeseralizationContext,
                                        Expression expression) {
        // The parameter list is written only when the expression has parameters. On reading,
        // getList returns an empty list for the absent key, which gives zero parameters.
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_ROOT, serializeNode(valueDeseralizationContext, expression.root()));
        if (expression.hasParameters()) {
            ListTag params = new ListTag();
            for (ExpressionParameter parameter : expression.parameters()) {
                CompoundTag paramTag = new CompoundTag();
                paramTag.putString(KEY_NAME, parameter.name());
                // The type is stored by its unique name so that deserialize can look it up again
                // in the ValueTypes registry.
                paramTag.putString(KEY_TYPE, parameter.type().getUniqueName().toString());
                params.add(paramTag);
            }
            tag.put(KEY_PARAMETERS, params);
        }
        return tag;
    }

    /**
     * Deserialize a single tree.
     *
     * @param valueDeseralizationContext The deserialization context.
     * @param tag                        The tag to deserialize.
     * @return The expression tree.
     * @throws EvaluationException If the tag is corrupt.
     */
    public static Expression deserialize(ValueDeseralizationContext valueDeseralizationContext,
                                         CompoundTag tag) throws EvaluationException {
        // A tag without a compound root is rejected before any parameter is decoded.
        if (!tag.contains(KEY_ROOT, Tag.TAG_COMPOUND)) {
            throw deserializeError(tag, "missing root");
        }
        List<ExpressionParameter> parameters = new ArrayList<>();
        ListTag params = tag.getList(KEY_PARAMETERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < params.size(); i++) {
            CompoundTag paramTag = params.getCompound(i);
            IValueType<?> type = ValueTypes.REGISTRY.getValueType(
                    ResourceLocation.parse(paramTag.getString(KEY_TYPE)));
            if (type == null) {
                throw deserializeError(paramTag, "unknown parameter type");
            }
            String name = paramTag.getString(KEY_NAME);
            // Overlong names are shortened rather than rejected. For example, a 20-character name
            // keeps its first 16 characters.
            if (name.length() > MAX_PARAMETER_NAME_LENGTH) {
                name = name.substring(0, MAX_PARAMETER_NAME_LENGTH);
            }
            parameters.add(new ExpressionParameter(name, type));
        }
        // Decoding starts at depth 0, and the parameter count decoded above bounds every Param
        // index found in the tree.
        ExpressionNode root = deserializeNode(valueDeseralizationContext,
                tag.getCompound(KEY_ROOT), 0, parameters.size());
        return new Expression(root, parameters);
    }

    /**
     * Serialize a single node.
     *
     * @param valueDeseralizationContext The deserialization context.
     * @param node                       The node to serialize.
     * @return The serialized tag.
     */
    public static CompoundTag serializeNode(ValueDeseralizationContext valueDeseralizationContext,
                                            ExpressionNode node) {
        // One case per node kind. Each case writes the kind byte first and then only the payload
        // its kind needs.
        CompoundTag tag = new CompoundTag();
        switch (node) {
            case ExpressionNode.Operator op -> {
                tag.putByte(KEY_KIND, KIND_OPERATOR);
                tag.put(KEY_OPERATOR, Operators.REGISTRY.serialize(valueDeseralizationContext, op.operator()));
                // Children are written in order, so child indices, and therefore paths, mean the
                // same nodes after a round trip.
                ListTag children = new ListTag();
                for (ExpressionNode child : op.children()) {
                    children.add(serializeNode(valueDeseralizationContext, child));
                }
                tag.put(KEY_CHILDREN, children);
            }
            case ExpressionNode.Ref ref -> {
                tag.putByte(KEY_KIND, KIND_REF);
                tag.putInt(KEY_ID, ref.variableId());
            }
            // The value type name is stored beside the raw value because deserializeRaw needs the
            // type to interpret that raw tag.
            case ExpressionNode.Const c -> {
                tag.putByte(KEY_KIND, KIND_CONST);
                IValue value = c.value();
                tag.putString(KEY_VALUE_TYPE, value.getType().getUniqueName().toString());
                tag.put(KEY_VALUE, ValueHelpers.serializeRaw(valueDeseralizationContext, value));
            }
            case ExpressionNode.Param p -> {
                tag.putByte(KEY_KIND, KIND_PARAM);
                tag.putInt(KEY_INDEX, p.index());
            }
            // An empty node carries no payload beyond its kind.
            case ExpressionNode.Empty ignored -> tag.putByte(KEY_KIND, KIND_EMPTY);
        }
        return tag;
    }

    /**
     * Deserialize a single node.
     *
     * @param valueDeseralizationContext The deserialization context.
     * @param tag                        The tag to deserialize.
     * @param depth                      The current tree depth.
     * @param parameterCount             The number of parameters of the tree.
     * @return The expression node.
     * @throws EvaluationException If the tag is corrupt.
     */
    public static ExpressionNode deserializeNode(ValueDeseralizationContext valueDeseralizationContext,
                                                 CompoundTag tag, int depth, int parameterCount)
            throws EvaluationException {
        // The root is at depth 0 and each operator child adds 1, so nodes at depth 64 are accepted
        // and a node at depth 65 fails. This keeps recursion on nested input bounded.
        if (depth > MAX_DEPTH) {
            throw deserializeError(tag, "tree too deep");
        }
        switch (tag.getByte(KEY_KIND)) {
            case KIND_OPERATOR:
                // The operator tag is passed on as-is; a null result from the registry means the
                // operator could not be resolved.
                IOperator operator = Operators.REGISTRY.deserialize(valueDeseralizationContext, tag.get(KEY_OPERATOR));
                if (operator == null) {
                    throw deserializeError(tag, "unknown operator");
                }
                ListTag childrenTag = tag.getList(KEY_CHILDREN, Tag.TAG_COMPOUND);
                // The child count must equal the operator's input count. For example, an operator
                // needing 2 inputs that has 3 stored children is rejected before any child is
                // decoded.
                if (childrenTag.size() != operator.getRequiredInputLength()) {
                    throw deserializeError(tag, "wrong number of children");
                }
                List<ExpressionNode> children = new ArrayList<>(childrenTag.size());
                for (int i = 0; i < childrenTag.size(); i++) {
                    children.add(deserializeNode(valueDeseralizationContext, childrenTag.getCompound(i),
                            depth + 1, parameterCount));
                }
                return new ExpressionNode.Operator(operator, children);
            case KIND_REF:
                // Variable ids are not checked here; any stored int is accepted.
                return new ExpressionNode.Ref(tag.getInt(KEY_ID));
            case KIND_CONST:
                IValueType<?> valueType = ValueTypes.REGISTRY.getValueType(
                        ResourceLocation.parse(tag.getString(KEY_VALUE_TYPE)));
                if (valueType == null) {
                    throw deserializeError(tag, "unknown value type");
                }
                // Raw-value failures reported as IllegalArgumentException are turned into an
                // EvaluationException that keeps the original message.
                try {
                    return new ExpressionNode.Const(
                            ValueHelpers.deserializeRaw(valueDeseralizationContext, valueType, tag.get(KEY_VALUE)));
                } catch (IllegalArgumentException e) {
                    throw deserializeError(tag, e.getMessage());
                }
            case KIND_PARAM:
                int index = tag.getInt(KEY_INDEX);
                // Valid indices are 0 to parameterCount - 1. With 2 parameters, indices 0 and 1
                // pass, while 2 and -1 fail.
                if (index < 0 || index >= parameterCount) {
                    throw deserializeError(tag, "invalid parameter index");
                }
                return new ExpressionNode.Param(index);
            case KIND_EMPTY:
                // Every empty node decodes to the shared EMPTY instance.
                return ExpressionNode.EMPTY;
            default:
                throw deserializeError(tag, "unknown node kind");
        }
    }

    /**
     * Builds a translatable error holding the offending tag's text and the reason. It returns the
     * exception rather than throwing it, so callers write throw deserializeError(...) and the
     * compiler sees that branch end.
     */
    private static EvaluationException deserializeError(Tag tag, String reason) {
        return new EvaluationException(Component.translatable("valuetype.integrateddynamics.error.deserialize",
                tag.toString(), reason));
    }

    /**
     * Wrap a node so that it can be used as an expression root.
     * A root is always an operator tree, a non-operator node is wrapped in the general identity operator.
     *
     * @param node The node to be the root of an expression.
     * @return An operator root node.
     */
    public static ExpressionNode.Operator asRoot(ExpressionNode node) {
        // A non-operator node is wrapped as the single child of the identity operator.
        // getRootValue undoes this wrapping, so getRootValue(asRoot(c)) gives c back for a
        // constant c.
        return node instanceof ExpressionNode.Operator op
                ? op
                : new ExpressionNode.Operator(Operators.GENERAL_IDENTITY, List.of(node));
    }

    /**
     * @param root The root node of an expression.
     * @return The node itself if the root is actually a value (i.e. a single identity wrapped node),
     * otherwise <code>null</code>.
     */
    @Nullable
    public static ExpressionNode getRootValue(ExpressionNode root) {
        // Matches only an identity root with exactly one non-operator child. An identity wrapping
        // another operator yields null, so that root is treated as a real tree.
        return root instanceof ExpressionNode.Operator op
                && op.operator() == Operators.GENERAL_IDENTITY
                && op.children().size() == 1
                && !(op.children().get(0) instanceof ExpressionNode.Operator)
                ? op.children().get(0)
                : null;
    }

    /**
     * Get the node at the given path.
     *
     * @param root The root node of a tree.
     * @param path The path of child indices from the root.
     * @return The node at the path, or <code>null</code> if the path is invalid.
     */
    @Nullable
    public static ExpressionNode get(ExpressionNode root, int[] path) {
        // An empty path returns the root itself. Path {1, 0} selects the first child of the root's
        // second child. Stepping into a non-operator or using an out-of-range index gives null.
        ExpressionNode node = root;
        for (int index : path) {
            if (!(node instanceof ExpressionNode.Operator op)
                    || index < 0 || index >= op.children().size()) {
                return null;
            }
            node = op.children().get(index);
        }
        return node;
    }

    /**
     * Replace the node at a path.
     *
     * @param root        The root node of a tree.
     * @param path        The path of child indices from the root.
     * @param replacement The node to place at the path.
     * @return The new root node, including the replacement.
     * @throws IllegalArgumentException If the path is invalid.
     */
    public static ExpressionNode replace(ExpressionNode root, int[] path, ExpressionNode replacement) {
        // Unlike get, an invalid path here throws instead of returning null.
        return replace(root, path, 0, replacement);
    }

    private static ExpressionNode replace(ExpressionNode node, int[] path, int offset, ExpressionNode replacement) {
        // At the end of the path the replacement takes this node's place, so an empty path makes
        // the replacement the whole new root.
        if (offset == path.length) {
            return replacement;
        }
        if (!(node instanceof ExpressionNode.Operator op)
                || path[offset] < 0 || path[offset] >= op.children().size()) {
            throw new IllegalArgumentException("Invalid expression path");
        }
        // Recursion rebuilds every operator along the path from the bottom up via withChild, and
        // each level returns the rebuilt node to its parent.
        return op.withChild(path[offset], replace(op.children().get(path[offset]), path, offset + 1, replacement));
    }

    /**
     * @param root The root node of a tree.
     * @param path The path of child indices from the root.
     * @return Whether the node at the path is an operator node.
     */
    public static boolean isOperatorPath(ExpressionNode root, int[] path) {
        // An invalid path makes get return null, and null is never an instance, so the result is
        // false.
        return get(root, path) instanceof ExpressionNode.Operator;
    }

    /**
     * @param path A path.
     * @param end  An index to append to the path.
     * @return The path, with the index appended to it.
     */
    public static int[] append(int[] path, int end) {
        // Always builds a new array, so the caller's path stays unchanged. For example, {1, 0}
        // with 2 gives {1, 0, 2}.
        int[] newPath = new int[path.length + 1];
        System.arraycopy(path, 0, newPath, 0, path.length);
        newPath[path.length] = end;
        return newPath;
    }

    /**
     * @param path A path of child indices.
     * @return The parent path of the given path, or itself if it has no parents.
     */
    public static int[] parent(int[] path) {
        // The empty root path has no parent and comes back as the same array instance. Otherwise
        // the last index is dropped: {1, 0, 2} gives {1, 0}.
        if (path.length == 0) {
            return path;
        }
        int[] newPath = new int[path.length - 1];
        System.arraycopy(path, 0, newPath, 0, newPath.length);
        return newPath;
    }

    /**
     * @param node A node.
     * @return The amount of empty nodes in this tree.
     */
    public static int countEmpty(ExpressionNode node) {
        // An empty node counts 1, operators sum their children, and every other leaf counts 0.
        if (node instanceof ExpressionNode.Empty) {
            return 1;
        }
        int count = 0;
        if (node instanceof ExpressionNode.Operator op) {
            for (ExpressionNode child : op.children()) {
                count += countEmpty(child);
            }
        }
        return count;
    }

    /**
     * @param node A node.
     * @return The maximum tree depth, where a leaf has depth 0.
     */
    public static int depth(ExpressionNode node) {
        // Each child contributes its own depth plus one. An operator with no children therefore
        // has depth 0, like a leaf. For example, op(op(ref)) has depth 2, and trees accepted by
        // deserializeNode have depth at most MAX_DEPTH.
        int depth = 0;
        if (node instanceof ExpressionNode.Operator op) {
            for (ExpressionNode child : op.children()) {
                depth = Math.max(depth, depth(child) + 1);
            }
        }
        return depth;
    }

    /**
     * @param node A node.
     * @return The total amount of nodes in this tree.
     */
    public static int countNodes(ExpressionNode node) {
        // Counts the node itself plus all descendants, so op(ref, const) gives 3.
        int count = 1;
        if (node instanceof ExpressionNode.Operator op) {
            for (ExpressionNode child : op.children()) {
                count += countNodes(child);
            }
        }
        return count;
    }

    /**
     * @param node A node.
     * @return The total amount of operator nodes in this tree.
     */
    public static int countOperators(ExpressionNode node) {
        // Only operator nodes add 1; leaves add nothing but are still visited through their
        // parent.
        int count = 0;
        if (node instanceof ExpressionNode.Operator op) {
            count += 1;
            for (ExpressionNode child : op.children()) {
                count += countOperators(child);
            }
        }
        return count;
    }

    /**
     * Get all variable ids referenced in a tree.
     *
     * @param node A node.
     * @return All referenced variable ids, without duplicates, in order of first occurrence.
     */
    public static IntList getRefIds(ExpressionNode node) {
        // The linked set drops duplicates while keeping first-occurrence order; for example, refs
        // 5, 3, 5 give [5, 3].
        IntSet ids = new IntLinkedOpenHashSet();
        collectRefIds(node, ids);
        return new IntArrayList(ids);
    }

    private static void collectRefIds(ExpressionNode node, IntSet ids) {
        // Only operator nodes are descended into; every other non-ref node adds nothing.
        if (node instanceof ExpressionNode.Ref ref) {
            ids.add(ref.variableId());
        } else if (node instanceof ExpressionNode.Operator op) {
            for (ExpressionNode child : op.children()) {
                collectRefIds(child, ids);
            }
        }
    }

    /**
     * @param node A node.
     * @param index The parameter index.
     * @return If the tree references the given parameter index.
     */
    public static boolean containsParam(ExpressionNode node, int index) {
        // Returns on the first matching parameter node without visiting the remaining children.
        if (node instanceof ExpressionNode.Param p) {
            return p.index() == index;
        }
        if (node instanceof ExpressionNode.Operator op) {
            for (ExpressionNode child : op.children()) {
                if (containsParam(child, index)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove a parameter from the tree.
     * All references to the given parameter become empty nodes,
     * and all references to higher parameters are shifted down.
     *
     * @param node The node to remove the parameter from.
     * @param removedIndex The parameter index that is removed.
     * @return The tree without the parameter.
     */
    public static ExpressionNode removeParam(ExpressionNode node, int removedIndex) {
        // Removing index 1 when parameters 0, 1 and 2 exist turns Param(1) into EMPTY and Param(2)
        // into Param(1), and leaves Param(0) unchanged. Only the tree changes here; no parameter
        // list is touched.
        if (node instanceof ExpressionNode.Param p) {
            if (p.index() == removedIndex) {
                return ExpressionNode.EMPTY;
            }
            return p.index() > removedIndex ? new ExpressionNode.Param(p.index() - 1) : p;
        }
        if (node instanceof ExpressionNode.Operator op) {
            // Operators are rebuilt with the same number of children, so an operator's input count
            // stays the same once the removed parameter's slots become empty nodes.
            List<ExpressionNode> children = new ArrayList<>(op.children().size());
            for (ExpressionNode child : op.children()) {
                children.add(removeParam(child, removedIndex));
            }
            return new ExpressionNode.Operator(op.operator(), children);
        }
        return node;
    }

    /**
     * @param expression An expression.
     * @return If the expression is a plain operator, i.e. an operator of which all inputs are variable refs.
     */
    public static boolean isPlainOperator(Expression expression) {
        // Any expression with parameters is never plain. An operator root with no children passes
        // the loop and counts as plain.
        if (expression.hasParameters() || !(expression.root() instanceof ExpressionNode.Operator op)) {
            return false;
        }
        for (ExpressionNode child : op.children()) {
            if (!(child instanceof ExpressionNode.Ref)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the variable ids of the inputs of a plain operator.
     *
     * @param expression A plain operator.
     * @return The input variable ids.
     */
    public static int[] getPlainOperatorVariableIds(Expression expression) {
        // These casts assume isPlainOperator returned true. A non-operator root or a non-ref child
        // raises a ClassCastException.
        ExpressionNode.Operator op = (ExpressionNode.Operator) expression.root();
        int[] ids = new int[op.children().size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((ExpressionNode.Ref) op.children().get(i)).variableId();
        }
        return ids;
    }

    /**
     * Convert an operator and its input variable ids to an expression.
     *
     * @param operator The operator.
     * @param variableIds The input variable ids.
     * @return The resulting expression.
     */
    public static Expression fromPlainOperator(IOperator operator, int[] variableIds) {
        // Each id becomes a Ref child in the given order, and the resulting expression is built
        // without parameters, matching what isPlainOperator accepts.
        List<ExpressionNode> children = new ArrayList<>(variableIds.length);
        for (int variableId : variableIds) {
            children.add(new ExpressionNode.Ref(variableId));
        }
        return new Expression(new ExpressionNode.Operator(operator, children));
    }
}
