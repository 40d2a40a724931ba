// Stand-in for the bending mod's EarthElement: which blocks an earthbender can bend.
package dev.saperate.elementals.elements.earth;

import java.util.Set;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.utils.SapsUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class EarthElement {
    private static final double REACH = 5;
    private static final Set<String> EARTH_BLOCKS = Set.of("stone", "cobblestone", "deepslate", "andesite",
            "diorite", "granite", "dirt", "coarse_dirt", "grass_block", "sand", "red_sand", "gravel", "clay", "mud");

    /** The ground block the player looks at within reach, and its position; null when there is none or it can't be bent. */
    public static Object[] canBend(Player player, boolean flag) {
        HitResult hit = SapsUtils.raycastFull(player, REACH, flag);
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        return isBlockBendable(state, null) ? new Object[]{state, pos} : null;
    }

    public static boolean isBlockBendable(BlockState state, Bender bender) {
        return EARTH_BLOCKS.contains(state.name());
    }
}
