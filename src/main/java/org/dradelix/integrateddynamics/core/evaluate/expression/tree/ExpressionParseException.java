package org.dradelix.integrateddynamics.core.evaluate.expression.tree;

import net.minecraft.network.chat.Component;

/**
 * An error in an expression text, with the range of the text it is about and a translated message.
 */
public class ExpressionParseException extends Exception {

    private final int position;
    private final int end;
    private final Component component;

    /**
     * @param position  The index of the first erroneous character.
     * @param component The error message.
     */
    public ExpressionParseException(int position, Component component) {
        this(position, position, component);
    }

    /**
     * @param position  The index of the first erroneous character.
     * @param end       The index after the last erroneous character.
     * @param component The error message.
     */
    public ExpressionParseException(int position, int end, Component component) {
        super(component.getString());
        this.position = position;
        this.end = Math.max(position, end);
        this.component = component;
    }

    /**
     * @return The index of the first erroneous character.
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return The index after the last erroneous character, at least the position.
     */
    public int getEnd() {
        return end;
    }

    /**
     * @return The error message.
     */
    public Component getComponent() {
        return component;
    }
}
