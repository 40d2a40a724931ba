// Stand-in for the bending mod's AirBulletEntity: an air bullet.
package dev.saperate.elementals.entities.air;

import dev.saperate.elementals.entities.ElementalEntity;

import net.minecraft.world.level.Level;

public class AirBulletEntity extends ElementalEntity {

    public AirBulletEntity(Level level) {
        super(level);
    }
}
