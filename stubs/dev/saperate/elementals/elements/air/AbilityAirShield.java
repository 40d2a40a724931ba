// Stand-in for the bending mod's AbilityAirShield.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityAirShield implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        // Only prints in this stub; unlike the bending mod's shield, nothing happens in the world.
        System.out.println(bender.player + " AbilityAirShield.onCall");
    }

    @Override
    public void onRemove(Bender bender) {
        System.out.println(bender.player + " AbilityAirShield.onRemove");
    }
}
