// Stand-in for Minecraft 1.21.1's MobEffect: a kind of status effect.
package net.minecraft.world.effect;

public record MobEffect(String name) {

    @Override
    public String toString() {
        return name;
    }
}
