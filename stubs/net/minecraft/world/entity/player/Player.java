// Stand-in for Minecraft 1.21.1's Player: a named living entity that can sneak.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Eye height stays 1.62 even while sneaking, unlike the game, where a crouching player's eyes are
 * lower.
 */
public abstract class Player extends LivingEntity {
    private final String name;
    private volatile boolean shiftKeyDown;

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    @Override
    public float getEyeHeight() {
        return 1.62f;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    @Override
    public String toString() {
        return name;
    }
}
