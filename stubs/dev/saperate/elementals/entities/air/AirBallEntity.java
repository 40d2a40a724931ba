// Stand-in for the bending mod's AirBallEntity: an air ball.
package dev.saperate.elementals.entities.air;

import dev.saperate.elementals.entities.ElementalEntity;

import net.minecraft.world.level.Level;

public class AirBallEntity extends ElementalEntity {

    public AirBallEntity(Level level) {
        super(level);
    }
}
