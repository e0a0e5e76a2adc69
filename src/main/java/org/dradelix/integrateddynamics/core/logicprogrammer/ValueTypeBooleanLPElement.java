package org.dradelix.integrateddynamics.core.logicprogrammer;

import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;

/**
 * The logic programmer element of a value type whose values are true or false.
 */
public class ValueTypeBooleanLPElement implements IValueTypeLogicProgrammerElement {
}
