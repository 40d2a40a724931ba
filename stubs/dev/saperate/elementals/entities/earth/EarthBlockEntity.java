// Stand-in for the bending mod's EarthBlockEntity: a block of earth lifted out of the ground.
package dev.saperate.elementals.entities.earth;

import dev.saperate.elementals.entities.ElementalEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EarthBlockEntity extends ElementalEntity {
    private volatile BlockState blockState = BlockState.AIR;
    private volatile int modelShapeId;

    public EarthBlockEntity(Level level, Player owner, double x, double y, double z) {
        super(level);
        setPos(x, y, z);
    }

    /** A block of that state lifted into the world at that position. */
    public static EarthBlockEntity lift(Player owner, BlockState state, double x, double y, double z) {
        EarthBlockEntity block = new EarthBlockEntity(owner.level(), owner, x, y, z);
        block.setBlockState(state);
        owner.level().addFreshEntity(block);
        return block;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    public void setModelShapeId(int modelShapeId) {
        this.modelShapeId = modelShapeId;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + blockState + ", shape " + modelShapeId + "]";
    }
}
