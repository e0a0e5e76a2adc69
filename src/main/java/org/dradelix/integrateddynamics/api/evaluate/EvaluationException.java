package org.dradelix.integrateddynamics.api.evaluate;

import net.minecraft.network.chat.Component;

/**
 * An error while evaluating or (de)serializing, with a translatable message.
 */
public class EvaluationException extends Exception {

    private final Component errorMessage;

    public EvaluationException(Component errorMessage) {
        super(errorMessage.getString());
        this.errorMessage = errorMessage;
    }

    public Component getErrorMessage() {
        return errorMessage;
    }
}
