// Stand-in for Minecraft 1.21.1's ParticleTypes: the particles the mod sends.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType("minecraft:cloud");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("minecraft:end_rod");
}
