// Stand-in for the bending mod's AbilityAirTornado.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityAirTornado implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        // Only prints in this stub; unlike the bending mod, no tornado is made.
        System.out.println(bender.player + " AbilityAirTornado.onCall: a tornado rises");
    }
}
