/*
 * Holds back the air scooter on server players for a 12-tick wind-up with a first pose and a ring
 * of particles at the feet, then runs the original ability under a second, looping pose. The
 * onCall head cancels the first call and starts a ring thread and a timer thread. The timer's task
 * on the server thread stops the ring and the wind-up pose, then calls onCall again, which the
 * head lets through once because of a per-player flag. onRemove clears that state, and a missing
 * ring entry tells the pending task the scooter ended meanwhile.
 */
package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.lanrorex.bendingposes.handler.SneakHandler;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.air.AbilityAirScooter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityAirScooter.class, remap = false)
public abstract class AirScooterMixin {

    @Unique private static final ResourceLocation AIR_SCOOTER_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_scooter");
    @Unique private static final ResourceLocation AIR_SCOOTER_ANIM2 = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_scooter2");
    @Unique private static final int DELAY_TICKS = 12;
    /**
     * Per-player re-entry flag: set to true just before the delayed onCall, and removed by the
     * head injection as it lets that call through, or by onRemove.
     */
    @Unique private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();
    /**
     * One ring thread per player. The thread never removes its own entry, so it stays until the
     * delayed task or onRemove takes it; its absence marks a cancelled wind-up.
     */
    @Unique private static final Map<UUID, Thread> PARTICLE_THREADS = new ConcurrentHashMap<>();

    @Unique private static Class<?> apiClass = null;
    @Unique private static Method playMethod = null;
    @Unique private static Method stopMethod = null;
    @Unique private static boolean isApiLoaded = false;

    /**
     * Resolves the animation API once. On any failure isApiLoaded stays false and the lookup runs
     * again on the next call; if only the stop lookup fails, playMethod is set while stopMethod
     * stays null.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startParticleEffect(ServerPlayer player, UUID playerId) {
        Thread particleThread = new Thread(() -> {
            long startTime = System.currentTimeMillis();
            // 12 ticks of 50 ms give 600 ms, which is also the timer thread's wait, so about
            // twelve rings go out.
            long duration = DELAY_TICKS * 50;

            // Stops when the 600 ms run out, when the player is removed or dead, or when neither
            // map holds the player; an interrupt from stopParticleEffect ends it through the
            // sleep.
            while (System.currentTimeMillis() - startTime < duration &&
                   (IS_DELAYED_EXECUTION.containsKey(playerId) || PARTICLE_THREADS.containsKey(playerId)) &&
                   !player.isRemoved() && player.isAlive()) {

                // The ring is sent from the server thread; this thread only keeps the time.
                player.getServer().execute(() -> {
                    ServerLevel level = player.serverLevel();
                    Vec3 pos = player.position();

                    double particleY = pos.y + 0.6;

                    // Ring of clouds rotating around the player's feet
                    int particleCount = 4;
                    for (int i = 0; i < particleCount; i++) {
                        // The four points sit a quarter turn apart, and the time term turns the
                        // whole ring by 0.01 radian per millisecond, about 0.5 radian between
                        // rings sent 50 ms apart.
                        double angle = (i * Math.PI * 2 / particleCount) + (System.currentTimeMillis() * 0.01);
                        double radius = 0.35;
                        double xOffset = Math.cos(angle) * radius;
                        double zOffset = Math.sin(angle) * radius;

                        level.sendParticles(
                            ParticleTypes.CLOUD,
                            pos.x + xOffset,
                            particleY,
                            pos.z + zOffset,
                            1,
                            0.0, 0.0, 0.0,
                            0.02
                        );
                    }

                    level.sendParticles(
                        ParticleTypes.END_ROD,
                        pos.x,
                        particleY + 0.1,
                        pos.z,
                        1,
                        0.25, 0.05, 0.25,
                        0.01
                    );
                });

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });

        // The entry is added before start(), so the loop condition holds from its first check.
        PARTICLE_THREADS.put(playerId, particleThread);
        particleThread.start();
    }

    private static void stopParticleEffect(UUID playerId) {
        // Taking the entry out is the signal that both the ring loop and the delayed task read,
        // and the interrupt wakes the thread from its sleep. With no entry, nothing happens.
        Thread particleThread = PARTICLE_THREADS.remove(playerId);
        if (particleThread != null) {
            particleThread.interrupt();
        }
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onAirScooterStart(Bender bender, long deltaT, CallbackInfo ci) {
        // Players that are not server players pass through untouched, so the original ability runs
        // with no wind-up.
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();

        // Re-entry from the delayed call: let the original ability run
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return;
        }

        loadApi();
        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_SCOOTER_ANIM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        startParticleEffect(serverPlayer, playerId);

        // Cancelling skips the original body for this call; it runs only from the delayed task
        // below.
        ci.cancel();

        final Bender finalBender = bender;
        final long finalDeltaT = deltaT;
        final AbilityAirScooter ability = (AbilityAirScooter)(Object)this;
        final ServerPlayer finalPlayer = serverPlayer;

        new Thread(() -> {
            try {
                Thread.sleep(DELAY_TICKS * 50);

                DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                    // onRemove has already stopped the ring if the scooter ended during the wind-up.
                    boolean removed = !PARTICLE_THREADS.containsKey(playerId);
                    stopParticleEffect(playerId);

                    if (stopMethod != null) {
                        stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SCOOTER_ANIM);
                    }
                    // An ended scooter is not started again.
                    if (removed) return null;

                    if (playMethod != null) {
                        playMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SCOOTER_ANIM2);
                    }

                    SneakHandler.setAbilityActive(playerId, true);

                    // The flag makes the onCall below pass through this same injected head, which
                    // clears it and returns without cancelling, so the original body runs once.
                    IS_DELAYED_EXECUTION.put(playerId, true);

                    ability.onCall(finalBender, finalDeltaT);
                    return null;
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void onAirScooterStop(Bender bender, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();
        IS_DELAYED_EXECUTION.remove(playerId);
        // Removing the ring entry here is what the pending delayed task reads as an ended scooter,
        // so it does not start the ability again.
        stopParticleEffect(playerId);
        SneakHandler.setAbilityActive(playerId, false);

        loadApi();
        if (stopMethod != null) {
            try {
                // Stops the looping pose; the wind-up pose is stopped by the delayed task instead.
                stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_SCOOTER_ANIM2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
