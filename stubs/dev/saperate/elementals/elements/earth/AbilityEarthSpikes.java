// Stand-in for the bending mod's AbilityEarthSpikes.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityEarthSpikes implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        // Only prints in this stub; unlike the bending mod, no spikes are made.
        System.out.println(bender.player + " AbilityEarthSpikes.onCall: spikes rise ahead");
    }
}
