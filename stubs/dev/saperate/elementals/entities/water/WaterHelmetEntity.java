// Stand-in for the bending mod's WaterHelmetEntity: what covers a suffocated victim's head; its owner is the victim.
package dev.saperate.elementals.entities.water;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class WaterHelmetEntity extends Entity {
    private final Entity owner;

    public WaterHelmetEntity(Level level, Entity owner) {
        super(level);
        this.owner = owner;
        setPos(owner.getX(), owner.getY() + owner.getEyeHeight(), owner.getZ());
    }

    public Entity getOwner() {
        return owner;
    }
}
