// Stand-in for Minecraft 1.21.1's ServerLevel: the server's world, which records and prints the
// particles sent to its players.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {

    public record Particles(SimpleParticleType type, Vec3 position, int count, double speed) {
    }

    private final List<Particles> sent = new CopyOnWriteArrayList<>();
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /**
     * This returns count, where Minecraft returns how many players were sent the particles; the
     * spread values are ignored.
     */
    public int sendParticles(SimpleParticleType type, double x, double y, double z, int count,
                             double xDist, double yDist, double zDist, double speed) {
        Particles particles = new Particles(type, new Vec3(x, y, z), count, speed);
        sent.add(particles);
        System.out.println("particles " + type + " x" + count + " at " + particles.position());
        return count;
    }

    public List<Particles> sentParticles() {
        return sent;
    }
}
