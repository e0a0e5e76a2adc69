package org.dradelix.integrateddynamics.api.network;

/**
 * A network of connected elements.
 */
public interface INetwork {
}
