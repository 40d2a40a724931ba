// Stand-in for the bending mod's bent entities: one the bender can hold in place (controlled) or
// launch along a rotation.
package dev.saperate.elementals.entities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ElementalEntity extends Entity {
    private volatile boolean controlled;

    public ElementalEntity(Level level) {
        super(level);
    }

    /** Puts the entity into the world that far ahead of the owner's eyes. */
    public void spawnAhead(Entity owner, double distance) {
        Vec3 at = owner.getEyePosition().add(owner.getLookAngle().scale(distance));
        setPos(at.x, at.y, at.z);
        level().addFreshEntity(this);
    }

    public boolean isControlled() {
        return controlled;
    }

    public void setControlled(boolean controlled) {
        this.controlled = controlled;
    }

    /** Sets the velocity along that rotation (pitch and yaw, in degrees) times the speed. */
    public void setDeltaMovement(Entity shooter, float xRot, float yRot, float zRot, float speed, float divergence) {
        setDeltaMovement(Vec3.directionFromRotation(xRot, yRot).scale(speed));
        System.out.println(this + " launched by " + shooter + " at speed " + speed + ", velocity " + getDeltaMovement());
    }
}
