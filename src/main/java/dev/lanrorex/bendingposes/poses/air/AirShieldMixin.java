/*
 * Delays the air shield on server players by a 20-tick wind-up: a first pose plays, and from tick
 * 4 a sphere of cloud particles grows around the player, after which the original ability runs
 * under a looping pose. The onCall head cancels the call, marks the player as winding up and
 * starts one thread that queues particle tasks on the server thread every 50 ms until 1000 ms
 * pass. A final task stops the wind-up pose and, unless onRemove has cleared the wind-up mark,
 * sets the re-entry flag and calls onCall reflectively so the head lets the original run.
 */
package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.air.AbilityAirShield;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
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

@Mixin(value = AbilityAirShield.class, remap = false)
public abstract class AirShieldMixin {

    @Unique private static final ResourceLocation AIR_SHIELD_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_shield");
    @Unique private static final ResourceLocation AIR_SHIELD_LOOP_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_shield2");

    @Unique private static final int TOTAL_DELAY_TICKS = 20;
    @Unique private static final int PARTICLE_START_TICKS = 4;
    @Unique private static final double SPHERE_RADIUS = 2.0d;

    @Unique private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();
    /**
     * Holds players between the cancelled onCall and the delayed task. Either the task or onRemove
     * removes the entry, and the task starts the shield only if its own remove finds it.
     */
    @Unique private static final Set<UUID> IS_WINDING_UP = ConcurrentHashMap.newKeySet();

    @Unique private static Class<?> apiClass = null;
    @Unique private static Method playMethod = null;
    @Unique private static Method stopMethod = null;
    @Unique private static Method originalOnCallMethod = null;
    @Unique private static boolean isApiLoaded = false;

    /**
     * Also resolves onCall reflectively, first, so the delayed thread can call it through the
     * mixin's injected head even without the animation API. If anything fails, the whole load is
     * retried on the next call.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityAirShield.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);

            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);

            isApiLoaded = true;
        } catch (Exception ignored) {
        }
    }

    private static void spawnSphereParticles(ServerPlayer player, double progress) {
        ServerLevel level = player.serverLevel();
        Vec3 center = player.position().add(0, 1.0, 0);
        // Grows from 4 points at progress 0 to 12 at progress 1; at 0.5 it is (int)8.0 = 8.
        int particleCount = (int)(4 + progress * 8);

        // Golden ratio, used to spread points evenly over the sphere
        double phi = ((1 + Math.sqrt(5)) / 2);
        long time = System.currentTimeMillis();

        for (int i = 0; i < particleCount; i++) {
            // (time % 100) * 0.01 lies between 0 and 0.99, so each call shifts every point along
            // the spiral by less than one step, and the pattern moves from one send to the next.
            double offset = i + (time % 100) * 0.01;
            double theta = 2 * Math.PI * offset / phi;
            // Spreads the points from the top pole toward the bottom pole. For i = 0 with 4 points
            // and no shift, the value is 1 - 2*0.5/4 = 0.75. The shift can take the last point
            // below -1, where acos gives NaN, so the value is kept at -1 or above.
            double acosInput = Math.max(-1, 1 - 2 * (offset + 0.5) / particleCount);
            double phiAngle = Math.acos(acosInput);

            double x = Math.sin(phiAngle) * Math.cos(theta) * SPHERE_RADIUS;
            double y = Math.sin(phiAngle) * Math.sin(theta) * SPHERE_RADIUS;
            // The cosine of the polar angle goes into z, so the spiral's two poles lie along the
            // world z axis through a centre one block above the feet.
            double z = Math.cos(phiAngle) * SPHERE_RADIUS;

            level.sendParticles(ParticleTypes.CLOUD,
                center.x + x, center.y + y, center.z + z,
                1, 0.0, 0.0, 0.0, 0.01);
        }
    }

    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void onShieldStop(Bender bender, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        UUID playerId = serverPlayer.getUUID();
        IS_DELAYED_EXECUTION.remove(playerId);
        // Taking the player out of the wind-up set tells the pending task not to start the shield;
        // the particle loop itself runs on until its time is up.
        IS_WINDING_UP.remove(playerId);

        loadApi();
        if (stopMethod != null) {
            try {
                stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_SHIELD_LOOP_ANIM);
            } catch (Exception ignored) {
            }
        }
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onShieldStart(Bender bender, long deltaT, CallbackInfo ci) {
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
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_SHIELD_ANIM);
            } catch (Exception ignored) {
            }
        }

        ci.cancel();
        // Added after the cancel and before the thread starts, so the final task finds the entry
        // unless onRemove ran in between.
        IS_WINDING_UP.add(playerId);

        final Bender finalBender = bender;
        final long finalDeltaT = deltaT;
        final AbilityAirShield ability = (AbilityAirShield)(Object)this;
        final ServerPlayer finalPlayer = serverPlayer;

        new Thread(() -> {
            try {
                long totalMs = TOTAL_DELAY_TICKS * 50;
                long particleStartMs = PARTICLE_START_TICKS * 50;
                long start = System.currentTimeMillis();

                // Runs on time alone, waking every 50 ms. No particles are sent in the first 200
                // ms, and after that progress is (elapsed - 200) / 800, so an elapsed time of 600
                // ms gives 0.5 and 8 points.
                while (true) {
                    long elapsed = System.currentTimeMillis() - start;
                    if (elapsed >= totalMs) break;

                    if (elapsed >= particleStartMs) {
                        double progress = (double)(elapsed - particleStartMs) / (totalMs - particleStartMs);
                        // progress is a fresh local on each pass, so each queued task keeps the
                        // value from its own moment.
                        finalPlayer.getServer().execute(() -> spawnSphereParticles(finalPlayer, Math.min(progress, 1.0d)));
                    }

                    Thread.sleep(50);
                }

                DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                    // The wind-up pose is stopped before the check, so it ends even when the
                    // shield was removed meanwhile.
                    if (stopMethod != null)
                        stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SHIELD_ANIM);

                    // A shield removed during the wind-up is not started.
                    if (!IS_WINDING_UP.remove(playerId)) return null;

                    if (playMethod != null)
                        playMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SHIELD_LOOP_ANIM);

                    IS_DELAYED_EXECUTION.put(playerId, true);
                    return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                });

            } catch (Exception ignored) {
            } finally {
                // Clears the re-entry flag when the thread ends, also after an exception.
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }
}
