// Stand-in for the bending mod's AbilityEarthWall: a wall of the ground block rises ahead and
// drops on a right release.
package dev.saperate.elementals.elements.earth;

import java.util.ArrayList;
import java.util.List;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class AbilityEarthWall implements Ability {
    private static final int WIDTH = 3;

    @Override
    public void onCall(Bender bender, long deltaT) {
        Vec3 look = bender.player.getLookAngle();
        Vec3 centre = bender.player.position().add(look.x * 2, 0, look.z * 2);
        BlockState ground = bender.player.level().getBlockState(BlockPos.containing(centre.x, -1, centre.z));
        List<EarthBlockEntity> wall = new ArrayList<>();
        for (int i = 0; i < WIDTH; i++) {
            double side = i - 1;
            wall.add(EarthBlockEntity.lift(bender.player, ground, centre.x - look.z * side, 0.5, centre.z + look.x * side));
        }
        bender.abilityData = wall;
        System.out.println(bender.player + " AbilityEarthWall.onCall: a wall rises " + wall);
    }

    @Override
    public void onRightClick(Bender bender, boolean started) {
        if (!started && bender.abilityData instanceof List<?> wall) {
            wall.forEach(block -> ((EarthBlockEntity) block).discard());
            bender.abilityData = null;
            System.out.println(bender.player + " AbilityEarthWall.onRightClick: the wall drops");
        } else {
            System.out.println(bender.player + " AbilityEarthWall.onRightClick(" + started + ")");
        }
    }
}
