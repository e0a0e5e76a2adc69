package org.dradelix.integrateddynamics.core.logicprogrammer;

import org.dradelix.integrateddynamics.api.logicprogrammer.IValueTypeLogicProgrammerElement;

/**
 * The logic programmer element of a value type whose values are entered as text.
 */
public class ValueTypeStringLPElement implements IValueTypeLogicProgrammerElement {
}
