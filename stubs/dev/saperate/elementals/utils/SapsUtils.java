// Stand-in for the bending mod's SapsUtils: a ray from the eyes along the look, against the other
// entities and the flat ground.
package dev.saperate.elementals.utils;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SapsUtils {

    /**
     * The nearest other entity whose box the ray crosses, else the ground it reaches, else a miss
     * at its end. The flag changes nothing in this world, which has no fluids.
     */
    public static HitResult raycastFull(Entity entity, double range, boolean flag) {
        Vec3 start = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();
        Vec3 end = start.add(look.scale(range));

        double groundDistance = look.y < 0 ? start.y / -look.y : Double.MAX_VALUE;
        HitResult nearest = null;
        double nearestDistance = Math.min(groundDistance, range);
        for (Entity other : entity.level().getEntities()) {
            if (other == entity || other.isRemoved()) continue;
            Optional<Vec3> point = other.getBoundingBox().clip(start, end);
            double distance = point.map(start::distanceTo).orElse(Double.MAX_VALUE);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = new EntityHitResult(other, point.get());
            }
        }
        if (nearest != null) return nearest;
        if (groundDistance <= range) {
            Vec3 point = start.add(look.scale(groundDistance));
            return new BlockHitResult(point, BlockPos.containing(point.x, -1, point.z));
        }
        return BlockHitResult.miss(end);
    }
}
