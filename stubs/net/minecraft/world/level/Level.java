// Stand-in for Minecraft 1.21.1's Level: a flat world. The ground's top is at y = 0; every block
// below it is the ground block (stone unless set), and air is above.
package net.minecraft.world.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile BlockState groundBlock = new BlockState("stone");

    public boolean isClientSide() {
        return false;
    }

    /** The server that runs this world; none on a client. */
    public MinecraftServer getServer() {
        return null;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.y() < 0 ? groundBlock : BlockState.AIR;
    }

    public void setGroundBlock(BlockState state) {
        groundBlock = state;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        System.out.println("spawned " + entity + " at " + entity.position());
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** The entities of that type whose position lies in the box and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        // Tests only the entity's position; the game takes entities whose bounding box intersects
        // the box.
        return entities.stream()
                .filter(type::isInstance)
                .map(type::cast)
                .filter(e -> box.contains(e.position()) && filter.test(e))
                .toList();
    }
}
