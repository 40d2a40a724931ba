// Stand-in for the bending mod's AbilityEarthRavine.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityEarthRavine implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        // Only prints in this stub; unlike the bending mod, no blocks are changed.
        System.out.println(bender.player + " AbilityEarthRavine.onCall: a ravine opens ahead");
    }
}
