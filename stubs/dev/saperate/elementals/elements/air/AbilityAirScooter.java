// Stand-in for the bending mod's AbilityAirScooter.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityAirScooter implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        // Only prints in this stub; unlike the bending mod's scooter, nothing happens in the
        // world.
        System.out.println(bender.player + " AbilityAirScooter.onCall");
    }

    @Override
    public void onRemove(Bender bender) {
        System.out.println(bender.player + " AbilityAirScooter.onRemove");
    }
}
