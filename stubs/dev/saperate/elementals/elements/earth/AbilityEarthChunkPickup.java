// Stand-in for the bending mod's AbilityEarthChunkPickup: lifts a few ground blocks where the
// player looks and throws them all on a left press.
package dev.saperate.elementals.elements.earth;

import java.util.LinkedList;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class AbilityEarthChunkPickup implements Ability {
    private static final int CHUNKS = 3;

    @Override
    public void onCall(Bender bender, long deltaT) {
        Object[] vars = EarthElement.canBend(bender.player, false);
        if (vars == null) {
            System.out.println(bender.player + " AbilityEarthChunkPickup.onCall: nothing to pick up");
            return;
        }
        BlockPos pos = (BlockPos) vars[1];
        LinkedList<EarthBlockEntity> chunks = new LinkedList<>();
        for (int i = 0; i < CHUNKS; i++) {
            chunks.add(EarthBlockEntity.lift(bender.player, (BlockState) vars[0], pos.x() + 0.5 + i - 1, pos.y() + 2, pos.z() + 0.5));
        }
        bender.abilityData = chunks;
        System.out.println(bender.player + " AbilityEarthChunkPickup.onCall: picked up " + chunks);
    }

    @Override
    public void onLeftClick(Bender bender, boolean started) {
        if (started && bender.abilityData instanceof LinkedList<?> chunks && !chunks.isEmpty()) {
            for (Object chunk : chunks) {
                ((EarthBlockEntity) chunk).setDeltaMovement(bender.player, bender.player.getXRot(), bender.player.getYRot(), 0, 1.5f, 0);
            }
            bender.abilityData = null;
            System.out.println(bender.player + " AbilityEarthChunkPickup.onLeftClick: threw " + chunks);
        } else {
            System.out.println(bender.player + " AbilityEarthChunkPickup.onLeftClick(" + started + "): nothing thrown");
        }
    }
}
