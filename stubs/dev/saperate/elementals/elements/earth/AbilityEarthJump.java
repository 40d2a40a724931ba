// Stand-in for the bending mod's AbilityEarthJump: the ground launches the player upward.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

import net.minecraft.world.phys.Vec3;

public class AbilityEarthJump implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        Vec3 look = bender.player.getLookAngle();
        bender.player.setDeltaMovement(look.x, 1.2, look.z);
        System.out.println(bender.player + " AbilityEarthJump.onCall: launched, motion " + bender.player.getDeltaMovement());
    }
}
