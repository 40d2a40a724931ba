// Stand-in for the bending mod's AbilityEarth4, seismic sense: turns the seismic sense effect on
// the player on or off.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.effects.ElementalsStatusEffects;
import dev.saperate.elementals.elements.Ability;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class AbilityEarth4 implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        MobEffect sense = ElementalsStatusEffects.SEISMIC_SENSE.get();
        boolean wasOn = bender.player.removeEffect(sense);
        if (!wasOn) bender.player.addEffect(new MobEffectInstance(sense, -1, 0, false, false, true));
        System.out.println(bender.player + " AbilityEarth4.onCall: seismic sense " + (wasOn ? "off" : "on"));
    }
}
