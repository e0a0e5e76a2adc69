/*
 * Registers optional compatibility under the mod id "sable", enabled by default, whose initializer
 * is a CreateAeronauticsInitializer.
 */
package org.dradelix.integrateddynamicscompat.modcompat.createaeronautics;

import org.dradelix.cyclopscore.modcompat.ICompatInitializer;
import org.dradelix.cyclopscore.modcompat.IModCompat;

public class CreateAeronauticsModCompat implements IModCompat {

    @Override
    public String getId() {
        // This id, not the class name, is what the compat is keyed on.
        return "sable";
    }

    @Override
    public boolean isEnabledDefault() {
        return true;
    }

    @Override
    public String getComment() {
        return "Sable support, which is used by mods such as Create Aeronautics.";
    }

    @Override
    public ICompatInitializer createInitializer() {
        return new CreateAeronauticsInitializer();
    }
}
