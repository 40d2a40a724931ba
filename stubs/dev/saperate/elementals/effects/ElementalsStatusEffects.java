// Stand-in for the bending mod's ElementalsStatusEffects: its registered status effects.
package dev.saperate.elementals.effects;

import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffect;

public class ElementalsStatusEffects {
    private static final MobEffect SEISMIC_SENSE_EFFECT = new MobEffect("elementals:seismic_sense");

    public static final Supplier<MobEffect> SEISMIC_SENSE = () -> SEISMIC_SENSE_EFFECT;
}
