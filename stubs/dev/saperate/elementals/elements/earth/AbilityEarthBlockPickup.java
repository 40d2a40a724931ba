// Stand-in for the bending mod's AbilityEarthBlockPickup: lifts the ground block the player looks
// at, throws it on a left press, puts it down (or bursts it into shrapnel) on a right release.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class AbilityEarthBlockPickup implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        Object[] vars = EarthElement.canBend(bender.player, false);
        if (vars == null) {
            System.out.println(bender.player + " AbilityEarthBlockPickup.onCall: nothing to pick up");
            return;
        }
        BlockPos pos = (BlockPos) vars[1];
        bender.abilityData = EarthBlockEntity.lift(bender.player, (BlockState) vars[0], pos.x() + 0.5, pos.y() + 2, pos.z() + 0.5);
        System.out.println(bender.player + " AbilityEarthBlockPickup.onCall: picked up " + bender.abilityData);
    }

    @Override
    public void onLeftClick(Bender bender, boolean started) {
        if (started && bender.abilityData instanceof EarthBlockEntity block) {
            block.setDeltaMovement(bender.player, bender.player.getXRot(), bender.player.getYRot(), 0, 1.5f, 0);
            bender.abilityData = null;
            System.out.println(bender.player + " AbilityEarthBlockPickup.onLeftClick: threw " + block);
        } else {
            System.out.println(bender.player + " AbilityEarthBlockPickup.onLeftClick(" + started + "): nothing thrown");
        }
    }

    @Override
    public void onRightClick(Bender bender, boolean started) {
        if (!started && bender.abilityData instanceof EarthBlockEntity block) {
            Player player = bender.player;
            boolean shrapnel = player.isShiftKeyDown() && PlayerData.get(player).canUseUpgrade("earthBlockShrapnel");
            block.discard();
            bender.abilityData = null;
            System.out.println(player + " AbilityEarthBlockPickup.onRightClick: " + block
                    + (shrapnel ? " bursts into shrapnel" : " put down"));
        } else {
            System.out.println(bender.player + " AbilityEarthBlockPickup.onRightClick(" + started + ")");
        }
    }
}
