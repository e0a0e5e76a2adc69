package org.dradelix.integrateddynamics.api.evaluate.operator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.logicprogrammer.IConfigRenderPattern;

/**
 * An operation on input variables that gives one value.
 */
public interface IOperator {

    ResourceLocation getUniqueName();

    /**
     * @return The short symbol, such as "+".
     */
    String getSymbol();

    /**
     * @return The name by which the expression language calls this operator.
     */
    String getInteractName();

    IValueType[] getInputTypes();

    IValueType getOutputType();

    int getRequiredInputLength();

    IValue evaluate(IVariable... input) throws EvaluationException;

    IConfigRenderPattern getRenderPattern();

    MutableComponent getLocalizedNameFull();

    void loadTooltip(List<Component> lines, boolean appendOptionalInfo);

    /**
     * @return An operator that no longer depends on anything that can change.
     */
    IOperator materialize() throws EvaluationException;
}
