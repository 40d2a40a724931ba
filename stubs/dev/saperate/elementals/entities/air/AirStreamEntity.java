// Stand-in for the bending mod's AirStreamEntity: an air stream.
package dev.saperate.elementals.entities.air;

import dev.saperate.elementals.entities.ElementalEntity;

import net.minecraft.world.level.Level;

public class AirStreamEntity extends ElementalEntity {

    public AirStreamEntity(Level level) {
        super(level);
    }
}
