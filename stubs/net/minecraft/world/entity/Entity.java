// Stand-in for Minecraft 1.21.1's Entity: position, motion, rotation and a box in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Has no tick or physics: position changes only through setPos, so motion from setDeltaMovement is
 * stored but never applied, unlike the game.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.create();
    private final Level level;
    private volatile Vec3 position = Vec3.ZERO;
    private volatile Vec3 deltaMovement = Vec3.ZERO;
    private volatile float xRot;
    private volatile float yRot;
    /**
     * Starts on the ground, whereas the game's entities start with onGround false.
     */
    private volatile boolean onGround = true;
    private volatile boolean removed;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Every entity is 0.5 wide and tall here; the game takes each type's size from its dimensions.
     */
    public float getBbWidth() {
        return 0.5f;
    }

    public float getBbHeight() {
        return 0.5f;
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85f;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    /** The block the entity stands on. */
    public BlockPos getOnPos() {
        return BlockPos.containing(getX(), getY() - 0.2, getZ());
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void kill() {
        remove("killed");
    }

    public void discard() {
        remove("discarded");
    }

    private void remove(String how) {
        removed = true;
        level.removeEntity(this);
        System.out.println(how + " " + this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
