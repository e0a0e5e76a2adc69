package org.dradelix.integrateddynamics.api.logicprogrammer;

/**
 * The logic programmer element through which values of a type are entered.
 */
public interface IValueTypeLogicProgrammerElement {
}
