/*
 * Declares each built-in operator as a static field whose initializer builds an anonymous
 * OperatorBase and adds it to REGISTRY, so registration happens during class initialization, in
 * field order. The register helper builds one render slot entry per input. The integer and compare
 * helpers fix the type prefix and the input and output types for binary integer operators, and
 * small readers pull typed raw values out of a SafeVariablesGetter. The Registry maps unique names
 * to operators in insertion order and keeps a list of serializers. Serialization tries each
 * serializer before falling back to the plain operator name, and deserialization dispatches on
 * which of the two keys the tag holds.
 */
package org.dradelix.integrateddynamics.core.evaluate.operator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperatorSerializer;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.logicprogrammer.IConfigRenderPattern;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeBoolean.ValueBoolean;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator.ValueOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeString.ValueString;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;

/**
 * The operators, and the registry that finds them by unique name and reads and writes them.
 */
public final class Operators {

    /**
     * Declared before the operator fields because static initializers run in textual order; placed
     * later, it would still be null when the fields below call register.
     */
    public static final Registry REGISTRY = new Registry();

    /**
     * Input type arrays shared among operators; the CATEGORY_ANY entries let values of any
     * concrete type pass the getter's check.
     */
    private static final IValueType[] ANY_1 = {ValueTypes.CATEGORY_ANY};
    private static final IValueType[] ANY_2 = {ValueTypes.CATEGORY_ANY, ValueTypes.CATEGORY_ANY};
    private static final IValueType[] INTEGER_2 = {ValueTypes.INTEGER, ValueTypes.INTEGER};
    private static final IValueType[] BOOLEAN_2 = {ValueTypes.BOOLEAN, ValueTypes.BOOLEAN};

    /**
     * Returns the checked first value itself, so the result keeps that input's concrete type even
     * though CATEGORY_ANY is declared.
     */
    public static final IOperator GENERAL_IDENTITY = register("general", "id", "identity", "identity",
            ANY_1, ValueTypes.CATEGORY_ANY, variables -> variables.getValue(0));

    /**
     * These work on boxed Integer values taken from ValueInteger, and results wrap around as Java
     * int arithmetic does: 2147483647 + 1 gives -2147483648.
     */
    public static final IOperator ARITHMETIC_ADDITION = integer("+", "addition", "add", Integer::sum);
    public static final IOperator ARITHMETIC_SUBTRACTION = integer("-", "subtraction", "subtract", (a, b) -> a - b);
    public static final IOperator ARITHMETIC_MULTIPLICATION = integer("*", "multiplication", "multiply", (a, b) -> a * b);
    /**
     * The left input is read and type-checked first, then divisor rejects zero before dividing;
     * Java int division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
     */
    public static final IOperator ARITHMETIC_DIVISION = register("arithmetic", "/", "division", "divide",
            INTEGER_2, ValueTypes.INTEGER, variables -> ValueInteger.of(integer(variables, 0) / divisor(variables)));
    /**
     * The remainder takes the sign of the dividend: -7 % 3 gives -1 and 7 % -3 gives 1.
     */
    public static final IOperator ARITHMETIC_MODULUS = register("arithmetic", "%", "modulus", "mod",
            INTEGER_2, ValueTypes.INTEGER, variables -> ValueInteger.of(integer(variables, 0) % divisor(variables)));

    /**
     * Uses the first value's equals; ValueBoolean is a record, so two separately built true values
     * are equal.
     */
    public static final IOperator RELATIONAL_EQUALS = register("relational", "==", "equals", "equals",
            ANY_2, ValueTypes.BOOLEAN, variables -> ValueBoolean.of(variables.getValue(0).equals(variables.getValue(1))));
    public static final IOperator RELATIONAL_NOTEQUALS = register("relational", "!=", "notequals", "notEquals",
            ANY_2, ValueTypes.BOOLEAN, variables -> ValueBoolean.of(!variables.getValue(0).equals(variables.getValue(1))));
    /**
     * Both inputs are read as integers before the comparison runs: 3 < 5 and 5 <= 5 both give
     * true.
     */
    public static final IOperator RELATIONAL_LT = compare("<", "lt", "lessThan", (a, b) -> a < b);
    public static final IOperator RELATIONAL_GT = compare(">", "gt", "greaterThan", (a, b) -> a > b);
    public static final IOperator RELATIONAL_LE = compare("<=", "le", "lessThanOrEquals", (a, b) -> a <= b);
    public static final IOperator RELATIONAL_GE = compare(">=", "ge", "greaterThanOrEquals", (a, b) -> a >= b);

    /**
     * Java's && and || short-circuit, so the second input is not read or type-checked when the
     * first decides the result: with a false first input, AND returns false without touching the
     * second.
     */
    public static final IOperator LOGICAL_AND = register("logical", "&&", "and", "and", BOOLEAN_2, ValueTypes.BOOLEAN,
            variables -> ValueBoolean.of(bool(variables, 0) && bool(variables, 1)));
    public static final IOperator LOGICAL_OR = register("logical", "||", "or", "or", BOOLEAN_2, ValueTypes.BOOLEAN,
            variables -> ValueBoolean.of(bool(variables, 0) || bool(variables, 1)));
    public static final IOperator LOGICAL_NOT = register("logical", "!", "not", "not",
            new IValueType[]{ValueTypes.BOOLEAN}, ValueTypes.BOOLEAN, variables -> ValueBoolean.of(!bool(variables, 0)));

    /**
     * Joins the raw strings in input order: "ab" and "cd" give "abcd".
     */
    public static final IOperator STRING_CONCAT = register("string", "concat", "concat", "concat",
            new IValueType[]{ValueTypes.STRING, ValueTypes.STRING}, ValueTypes.STRING,
            variables -> ValueString.of(string(variables, 0) + string(variables, 1)));
    /**
     * String.length counts UTF-16 code units, so a character outside the basic plane counts as 2.
     */
    public static final IOperator STRING_LENGTH = register("string", "len", "length", "length",
            new IValueType[]{ValueTypes.STRING}, ValueTypes.INTEGER,
            variables -> ValueInteger.of(string(variables, 0).length()));

    /**
     * Applies an operator value to one argument. An operator that needs more inputs is curried
     * with it, so the result is an operator value that takes the rest.
     */
    public static final IOperator OPERATOR_APPLY = register("operator", "apply", "apply", "apply",
            new IValueType[]{ValueTypes.OPERATOR, ValueTypes.CATEGORY_ANY}, ValueTypes.CATEGORY_ANY, variables -> {
                // The first input is type-checked as an operator value and unwrapped to the
                // operator it holds.
                IOperator operator = variables.<ValueOperator>getValue(0).getRawValue();
                // The argument is taken as a variable, not a value, so it can be passed on to
                // evaluate or stored in a curry.
                IVariable argument = variables.getVariables()[1];
                // An operator with no inputs left cannot take one; a curry that already holds all
                // its base inputs also reports 0 here.
                if (operator.getRequiredInputLength() == 0) {
                    throw new EvaluationException(Component.translatable(
                            "operator.integrateddynamics.error.too_many_inputs", operator.getLocalizedNameFull()));
                }
                // Checking against the first remaining input type makes a mismatch fail when the
                // argument is applied, not later when the curry finally runs.
                IValueType expected = operator.getInputTypes()[0];
                // The value is read here only for the check; the variable, not this value, is what
                // gets passed on.
                IValue value = argument.getValue();
                if (!ValueHelpers.correspondsTo(expected, value.getType())) {
                    throw new EvaluationException(Component.translatable("operator.integrateddynamics.error.wrong_type",
                            1, Component.translatable(expected.getTranslationKey()),
                            Component.translatable(value.getType().getTranslationKey())));
                }
                // With one input left the operator runs now, otherwise it is wrapped: applying 5
                // to addition gives a curry that needs 1 more input, and applying 3 to that curry
                // runs addition on [5, 3] and gives 8.
                return operator.getRequiredInputLength() == 1 ? operator.evaluate(argument)
                        : ValueOperator.of(new CurriedOperator(operator, argument));
            });

    static {
        // Registered after all operator fields; Registry.serialize tries serializers in this order
        // before using a plain name, so a curried operator is taken by the first.
        REGISTRY.registerSerializer(new CurriedOperator.Serializer());
        REGISTRY.registerSerializer(new ExpressionOperator.Serializer());
    }

    private Operators() {
    }

    /**
     * Called when the mod starts, so that the operators above are registered.
     */
    public static void load() {
    }

    private static IOperator register(String type, String symbol, String operatorName, String interactName,
                                      IValueType[] inputTypes, IValueType outputType, OperatorBase.IFunction function) {
        // One two-number entry per input, the first number growing by 40 per index: for two inputs
        // the entries are {4, 4} and {44, 4}.
        int[][] slots = new int[inputTypes.length][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new int[]{4 + 40 * i, 4};
        }
        // The global interact name prefix is passed as null with its flag false, and the anonymous
        // subclass captures type as its unlocalized type, which becomes the prefix of the unique
        // name.
        return REGISTRY.register(new OperatorBase(symbol, operatorName, interactName, null, false, inputTypes,
                outputType, function, IConfigRenderPattern.of(slots)) {
            @Override
            protected String getUnlocalizedType() {
                return type;
            }
        });
    }

    /**
     * Builds a two-integer operator with an integer result; op receives the raw ints in input
     * order.
     */
    private static IOperator integer(String symbol, String operatorName, String interactName, BinaryOperator<Integer> op) {
        return register("arithmetic", symbol, operatorName, interactName, INTEGER_2, ValueTypes.INTEGER,
                variables -> ValueInteger.of(op.apply(integer(variables, 0), integer(variables, 1))));
    }

    /**
     * Like integer, but the result is a boolean from the comparison and the type prefix is
     * relational.
     */
    private static IOperator compare(String symbol, String operatorName, String interactName, IntComparison comparison) {
        return register("relational", symbol, operatorName, interactName, INTEGER_2, ValueTypes.BOOLEAN,
                variables -> ValueBoolean.of(comparison.test(integer(variables, 0), integer(variables, 1))));
    }

    /**
     * getValue checks the declared input type before the cast to ValueInteger.
     */
    private static int integer(OperatorBase.SafeVariablesGetter variables, int index) throws EvaluationException {
        return variables.<ValueInteger>getValue(index).getRawValue();
    }

    private static int divisor(OperatorBase.SafeVariablesGetter variables) throws EvaluationException {
        int divisor = integer(variables, 1);
        // Zero raises an EvaluationException instead of Java's ArithmeticException, so it is
        // reported like other operator errors.
        if (divisor == 0) {
            throw new EvaluationException(Component.translatable("operator.integrateddynamics.error.division_by_zero"));
        }
        return divisor;
    }

    private static boolean bool(OperatorBase.SafeVariablesGetter variables, int index) throws EvaluationException {
        return variables.<ValueBoolean>getValue(index).getRawValue();
    }

    private static String string(OperatorBase.SafeVariablesGetter variables, int index) throws EvaluationException {
        return variables.<ValueString>getValue(index).getRawValue();
    }

    /**
     * A primitive int test, so the comparison lambdas work on ints without boxing.
     */
    private interface IntComparison {
        boolean test(int a, int b);
    }

    public static class Registry {
        /**
         * A LinkedHashMap keeps insertion order, so getOperators lists operators in the order
         * their fields were declared.
         */
        private final Map<ResourceLocation, IOperator> operators = new LinkedHashMap<>();
        private final List<IOperatorSerializer<?>> serializers = new ArrayList<>();

        public IOperator register(IOperator operator) {
            // A second operator with the same unique name replaces the first in the map, while the
            // new instance is still returned to its caller.
            operators.put(operator.getUniqueName(), operator);
            return operator;
        }

        public void registerSerializer(IOperatorSerializer<?> serializer) {
            serializers.add(serializer);
        }

        @Nullable
        public IOperator getOperator(ResourceLocation uniqueName) {
            return operators.get(uniqueName);
        }

        public Collection<IOperator> getOperators() {
            // A read-only view: later registrations show through it, but callers cannot add or
            // remove.
            return Collections.unmodifiableCollection(operators.values());
        }

        /**
         * @return A tag with the registered operator's name, or with the name of the serializer
         * that handles the operator and what it wrote.
         */
        @SuppressWarnings("unchecked")
        public Tag serialize(ValueDeseralizationContext valueDeseralizationContext, IOperator operator) {
            CompoundTag tag = new CompoundTag();
            // The first serializer whose canHandle accepts the operator wins, so registration
            // order settles overlaps.
            for (IOperatorSerializer serializer : serializers) {
                if (serializer.canHandle(operator)) {
                    tag.putString("serializer", serializer.getUniqueName().toString());
                    tag.put("value", serializer.serialize(valueDeseralizationContext, operator));
                    return tag;
                }
            }
            // Plain operators are written by name only; reading back returns the registered
            // instance itself.
            tag.putString("operator", operator.getUniqueName().toString());
            return tag;
        }

        public IOperator deserialize(ValueDeseralizationContext valueDeseralizationContext, Tag value)
                throws EvaluationException {
            if (value instanceof CompoundTag tag) {
                // The serializer key is checked first; a serializer name that matches none falls
                // through to the exception below, not to the operator lookup.
                if (tag.contains("serializer", Tag.TAG_STRING)) {
                    for (IOperatorSerializer<?> serializer : serializers) {
                        if (serializer.getUniqueName().toString().equals(tag.getString("serializer"))) {
                            return serializer.deserialize(valueDeseralizationContext, tag.get("value"));
                        }
                    }
                } else {
                    // tryParse returns null for text that is not a valid name instead of throwing,
                    // and getOperator returns null for an unknown name; both end at the exception
                    // below.
                    ResourceLocation name = ResourceLocation.tryParse(tag.getString("operator"));
                    IOperator operator = name == null ? null : getOperator(name);
                    if (operator != null) {
                        return operator;
                    }
                }
            }
            // Reached for a non-compound tag, including null, and for any name or serializer that
            // cannot be resolved.
            throw new EvaluationException(Component.translatable("valuetype.integrateddynamics.error.deserialize",
                    String.valueOf(value), "unknown operator"));
        }
    }
}
