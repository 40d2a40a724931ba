// Stand-in for the bending mod's AbilityAir4, spirit projection: the spirit leaves the body where
// it stands until the ability is removed.
package dev.saperate.elementals.elements.air;

import java.util.concurrent.atomic.AtomicInteger;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;

public class AbilityAir4 implements Ability {
    private final AtomicInteger ticks = new AtomicInteger();

    @Override
    public void onCall(Bender bender, long deltaT) {
        bender.abilityData = bender.player.position();
        System.out.println(bender.player + " AbilityAir4.onCall: the spirit leaves the body at " + bender.abilityData);
    }

    /** Counts the ticks that reach the projection. */
    @Override
    public void onTick(Bender bender) {
        ticks.incrementAndGet();
    }

    @Override
    public void onRemove(Bender bender) {
        bender.abilityData = null;
        System.out.println(bender.player + " AbilityAir4.onRemove: the spirit returns");
    }

    public int ticks() {
        return ticks.get();
    }
}
