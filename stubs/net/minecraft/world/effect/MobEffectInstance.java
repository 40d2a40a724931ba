// Stand-in for Minecraft 1.21.1's MobEffectInstance: an effect with its duration (ticks) and amplifier.
package net.minecraft.world.effect;

public record MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                                boolean showIcon) {
}
