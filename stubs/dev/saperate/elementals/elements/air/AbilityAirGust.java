// Stand-in for the bending mod's AbilityAirGust: a press pushes the player along the look.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityAirGust implements Ability {

    @Override
    public void onRightClick(Bender bender, boolean started) {
        if (started) {
            bender.player.setDeltaMovement(bender.player.getDeltaMovement().add(bender.player.getLookAngle()));
        }
        System.out.println(bender.player + " AbilityAirGust.onRightClick(" + started + "): motion "
                + bender.player.getDeltaMovement());
    }
}
