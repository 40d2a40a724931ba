// Stand-in for Minecraft 1.21.1's LivingEntity: an entity of a mob's size with status effects.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Effects never expire here, and addEffect always overwrites and returns true, unlike the game,
 * which may keep a stronger existing effect.
 */
public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new ConcurrentHashMap<>();

    public LivingEntity(Level level) {
        super(level);
    }

    @Override
    public float getBbWidth() {
        return 0.6f;
    }

    @Override
    public float getBbHeight() {
        return 1.8f;
    }

    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.effect(), instance);
        System.out.println(this + " gains " + instance.effect() + " (amplifier " + instance.amplifier()
                + ", " + instance.duration() + " ticks)");
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        boolean had = effects.remove(effect) != null;
        if (had) System.out.println(this + " loses " + effect);
        return had;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }
}
