// Stand-in for the bending mod's AbilityEarthTrap. The pose mixin picks the target and builds the
// trap; the ability's own call is reached only without a target.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

public class AbilityEarthTrap implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        bender.setCurrAbility(null);
        System.out.println(bender.player + " AbilityEarthTrap.onCall: no target");
    }

    /** Lets the victim go: the trap block held in abilityData {victim, block} crumbles. */
    @Override
    public void onRemove(Bender bender) {
        if (bender.abilityData instanceof Object[] data && data[1] instanceof EarthBlockEntity block) block.discard();
        bender.abilityData = null;
        System.out.println(bender.player + " AbilityEarthTrap.onRemove");
    }
}
