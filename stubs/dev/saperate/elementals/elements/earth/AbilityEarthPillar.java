// Stand-in for the bending mod's AbilityEarthPillar: a pillar rises from the ground the player looks at.
package dev.saperate.elementals.elements.earth;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class AbilityEarthPillar implements Ability {
    private static final int HEIGHT = 3;

    @Override
    public void onCall(Bender bender, long deltaT) {
        Object[] vars = EarthElement.canBend(bender.player, false);
        if (vars == null) {
            System.out.println(bender.player + " AbilityEarthPillar.onCall: nothing to raise");
            return;
        }
        BlockPos pos = (BlockPos) vars[1];
        for (int i = 0; i < HEIGHT; i++) {
            EarthBlockEntity.lift(bender.player, (BlockState) vars[0], pos.x() + 0.5, pos.y() + 1 + i, pos.z() + 0.5);
        }
        System.out.println(bender.player + " AbilityEarthPillar.onCall: a pillar of " + vars[0] + " rises at " + pos);
    }
}
