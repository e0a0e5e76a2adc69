package org.dradelix.integrateddynamics.api.evaluate.variable;

/**
 * The side that (de)serializes values.
 * @param client If it is the client side.
 */
public record ValueDeseralizationContext(boolean client) {

    private static final ValueDeseralizationContext CLIENT = new ValueDeseralizationContext(true);
    private static final ValueDeseralizationContext ALL_ENABLED = new ValueDeseralizationContext(false);

    public static ValueDeseralizationContext ofClient() {
        return CLIENT;
    }

    public static ValueDeseralizationContext ofAllEnabled() {
        return ALL_ENABLED;
    }
}
