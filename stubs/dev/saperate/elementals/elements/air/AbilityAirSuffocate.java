// Stand-in for the bending mod's AbilityAirSuffocate: a helmet over the head of the living entity
// the player looks at within 12 blocks.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.water.WaterHelmetEntity;
import dev.saperate.elementals.utils.SapsUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class AbilityAirSuffocate implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        HitResult hit = SapsUtils.raycastFull(bender.player, 12, false);
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity victim) {
            WaterHelmetEntity helmet = new WaterHelmetEntity(bender.player.level(), victim);
            bender.player.level().addFreshEntity(helmet);
            bender.abilityData = helmet;
            System.out.println(bender.player + " AbilityAirSuffocate.onCall: suffocating " + victim);
        } else {
            System.out.println(bender.player + " AbilityAirSuffocate.onCall: no one to suffocate");
        }
    }

    @Override
    public void onRemove(Bender bender) {
        if (bender.abilityData instanceof WaterHelmetEntity helmet) helmet.discard();
        bender.abilityData = null;
        System.out.println(bender.player + " AbilityAirSuffocate.onRemove");
    }
}
