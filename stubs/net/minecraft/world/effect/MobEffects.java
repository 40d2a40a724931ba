// Stand-in for Minecraft 1.21.1's MobEffects: the vanilla effect the mod applies.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect MOVEMENT_SLOWDOWN = new MobEffect("minecraft:slowness");
}
