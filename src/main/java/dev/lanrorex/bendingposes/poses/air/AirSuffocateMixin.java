package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.air.AbilityAirSuffocate;
import dev.saperate.elementals.entities.water.WaterHelmetEntity;
import dev.saperate.elementals.utils.SapsUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into AbilityAirSuffocate that delays its onCall behind a one-second charge-up with
 * animations and particles. Running the original onCall after the charge re-enters the HEAD
 * injector, and IS_ACTIVE is what lets that call pass through.
 */
@Mixin(value = AbilityAirSuffocate.class, remap = false)
public abstract class AirSuffocateMixin {
    @Unique private static final ResourceLocation AIR_SUFFOCATE_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_shield");
    @Unique private static final ResourceLocation AIR_SUFFOCATE_LOOP_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_shield2");
    
    /** Total delay ticks before applying suffocate (1 second) */
    @Unique private static final int TOTAL_DELAY_TICKS = 20;
    
    /** Particle start delay ticks (200ms) */
    @Unique private static final int PARTICLE_START_TICKS = 4;
    
    /** Caster particle sphere radius */
    @Unique private static final double CASTER_SPHERE_RADIUS = 2.0;
    
    /** Victim particle sphere radius */
    private static final double VICTIM_SPHERE_RADIUS = 0.4;
    
    /** Map to track active suffocate sessions */
    @Unique private static final Map<UUID, Boolean> IS_ACTIVE = new ConcurrentHashMap<>();
    
    /** Map to track particle threads */
    @Unique private static final Map<UUID, Thread> PARTICLE_THREADS = new ConcurrentHashMap<>();

    /**
     * Filled lazily by loadApi. If any lookup fails, the fields set before the failure stay
     * non-null while isApiLoaded stays false, so the lookup is retried on every call.
     */
    @Unique private static Class<?> apiClass = null;
    @Unique private static Method playMethod = null;
    @Unique private static Method stopMethod = null;
    @Unique private static Method originalOnCallMethod = null;
    @Unique private static boolean isApiLoaded = false;

    /**
     * Finds the animation API by name so this class still runs without that mod present.
     * originalOnCallMethod is looked up first, so it is set even without the API.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityAirSuffocate.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            isApiLoaded = true;
        } catch (Exception ignored) {
            // API/mod not available, continue without animation
        }
    }
    
    /**
     * The range of 12 is used both at the start and on every charge tick. Only a living entity
     * counts, so aiming at any other entity type fails the check.
     */
    private static boolean isLookingAtEntity(Player player) {
        HitResult hit = SapsUtils.raycastFull(player, 12, false);
        if (hit != null && hit.getType().equals(HitResult.Type.ENTITY)) {
            return ((EntityHitResult) hit).getEntity() instanceof LivingEntity;
        }
        return false;
    }
    
    /**
     * Progress is clamped by the caller to 0..1, which gives 4 to 12 particles: progress 0.5 gives
     * (int)(4 + 4) = 8.
     */
    private static void spawnCasterSphere(ServerLevel level, ServerPlayer caster, double progress) {
        Vec3 center = caster.position().add(0, 1.0, 0);
        
        // Particle count based on charge progress (more particles as it charges)
        int count = (int) (4 + (progress * 8));
        
        // Spread particles over a fixed-radius sphere using golden-ratio spacing
        double goldenRatio = (1 + Math.sqrt(5)) / 2;
        // The millisecond clock shifts idx by 0.00 to 0.99, so the sphere points rotate between
        // calls instead of repeating. idx + 0.5 can exceed count, so the acos argument is kept at
        // -1 or above; otherwise phi would be NaN (with count 4 and i 3 shifted by 0.9 the
        // argument would be 1 - 2 * 4.4 / 4 = -1.2).
        long seed = System.currentTimeMillis();
        
        for (int i = 0; i < count; i++) {
            double idx = i + (seed % 100) * 0.01;
            double theta = 2 * Math.PI * idx / goldenRatio;
            double phi = Math.acos(Math.max(-1, 1 - 2 * (idx + 0.5) / count));
            
            double x = Math.sin(phi) * Math.cos(theta) * CASTER_SPHERE_RADIUS;
            double y = Math.sin(phi) * Math.sin(theta) * CASTER_SPHERE_RADIUS;
            double z = Math.cos(phi) * CASTER_SPHERE_RADIUS;
            
            level.sendParticles(ParticleTypes.CLOUD, 
                center.x + x, center.y + y, center.z + z, 
                1, 0, 0, 0, 0.01);
        }
    }
    
    /**
     * The sphere is centred at eye height with a fixed count of 3. At this small count the time
     * shift would push the last point's acos argument below -1 whenever the shift exceeds 0, so
     * it is kept at -1 or above.
     */
    private static void spawnVictimSphere(ServerLevel level, LivingEntity victim) {
        Vec3 center = victim.position().add(0, victim.getEyeHeight(), 0);
        int count = 3;
        
        double goldenRatio = (1 + Math.sqrt(5)) / 2;
        long seed = System.currentTimeMillis();
        
        for (int i = 0; i < count; i++) {
            double idx = i + (seed % 100) * 0.01;
            double theta = 2 * Math.PI * idx / goldenRatio;
            double phi = Math.acos(Math.max(-1, 1 - 2 * (idx + 0.5) / count));
            
            double x = Math.sin(phi) * Math.cos(theta) * VICTIM_SPHERE_RADIUS;
            double y = Math.sin(phi) * Math.sin(theta) * VICTIM_SPHERE_RADIUS;
            double z = Math.cos(phi) * VICTIM_SPHERE_RADIUS;
            
            level.sendParticles(ParticleTypes.CLOUD, 
                center.x + x, center.y + y, center.z + z, 
                1, 0, 0, 0, 0.005);
        }
    }
    
    /**
     * Removing before interrupting means a second stop for the same caster does nothing. The
     * particle loop also exits on its own once IS_ACTIVE loses the id.
     */
    private static void stopParticles(UUID casterId) {
        Thread t = PARTICLE_THREADS.remove(casterId);
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Clears the session before stopping the loop animation, so a running charge thread sees the
     * missing key and aborts on its next check.
     */
    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void onSuffocateStop(Bender bender, CallbackInfo ci) {
        if (bender.player instanceof ServerPlayer serverPlayer) {
            UUID playerId = serverPlayer.getUUID();
            IS_ACTIVE.remove(playerId);
            stopParticles(playerId);
            
            // Stop loop animation when ability ends
            loadApi();
            if (stopMethod != null) {
                try {
                    stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_SUFFOCATE_LOOP_ANIM);
                } catch (Exception ignored) {
                    // API/mod not available, continue without animation
                }
            }
        }
    }

    /**
     * The first call that passes the checks is cancelled and rerun after the charge-up. While
     * IS_ACTIVE holds the caster, including the delayed reflective call, the method returns early
     * without cancelling, so the original body runs.
     */
    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onSuffocateStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (bender.player instanceof ServerPlayer serverPlayer) {
            UUID playerId = serverPlayer.getUUID();

            // Already active
            if (IS_ACTIVE.containsKey(playerId)) {
                // Returning here lets the original body run. This is what makes the thread's
                // reflective onCall take effect, but it also means repeated casts during the
                // charge fall through to the original.
                return;
            }

            // Must be looking at a living entity
            if (!isLookingAtEntity(serverPlayer)) {
                return;
            }

            // Always start with the initial animation
            loadApi();
            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_SUFFOCATE_ANIM);
                } catch (Exception ignored) {
                    // API/mod not available, continue without animation
                }
            }

            // Cancel the original onCall; it is invoked after the charge-up
            ci.cancel();

            // The entry must be set before the thread starts, because the thread treats a missing
            // key as a cancellation.
            IS_ACTIVE.put(playerId, true);
            final Bender finalBender = bender;
            final long finalDeltaT = deltaT;
            final AbilityAirSuffocate ability = (AbilityAirSuffocate) (Object) this;
            final ServerPlayer finalPlayer = serverPlayer;
            
            // Waits off the server thread and hands each look, particle and call back to it.
            // Wall-clock time is used instead of the tick constants: 1000 ms total, with particles
            // from 200 ms. Each pass sleeps 50 ms, about one tick.
            new Thread(() -> {
                boolean completed = false;
                try {
                    long totalMs = 1000;
                    long particleStartMs = 200;
                    long start = System.currentTimeMillis();

                    while (true) {
                        long elapsed = System.currentTimeMillis() - start;
                        if (elapsed >= totalMs) break;
                        // This return skips setting completed, so the finally block still runs the
                        // original onCall when a lost target broke the charge off.
                        if (!IS_ACTIVE.containsKey(playerId)
                                || !DelayedAbilityManager.runOnServerThread(finalPlayer, () -> isLookingAtEntity(finalPlayer))) return;

                        // Particles after 200ms
                        if (elapsed >= particleStartMs) {
                            // For example, at 600 ms the progress is (600 - 200) / 800 = 0.5.
                            double progress = (double)(elapsed - particleStartMs) / (totalMs - particleStartMs);
                            finalPlayer.getServer().execute(() -> spawnCasterSphere(finalPlayer.serverLevel(), finalPlayer, Math.min(progress, 1.0)));
                        }
                        Thread.sleep(50);
                    }

                    completed = DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                        // This rechecks the session because onRemove may have run during the last
                        // sleep.
                        if (!IS_ACTIVE.containsKey(playerId)) return false;

                        // Stop the "cast" animation and start looping one
                        if (stopMethod != null) {
                            stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SUFFOCATE_ANIM);
                        }
                        if (playMethod != null) {
                            playMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SUFFOCATE_LOOP_ANIM);
                        }

                        // IS_ACTIVE still holds the caster at this point, so the HEAD injector lets
                        // this call through to the original body.
                        originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                        return true;
                    });
                    if (!completed) return;

                    // Start particle sphere on the victim while ability is active
                    Object abilityData = finalBender.abilityData;
                    // A victim sphere is drawn only when the ability stored a WaterHelmetEntity in
                    // abilityData; the victim is that entity's owner.
                    if (abilityData instanceof WaterHelmetEntity helmetEntity) {
                        LivingEntity victim = (LivingEntity) helmetEntity.getOwner();
                        if (victim != null) {
                            Thread particleThread = new Thread(() -> {
                                while (IS_ACTIVE.containsKey(playerId)) {
                                    try {
                                        if (victim.isRemoved() || !victim.isAlive()) break;
                                        finalPlayer.getServer().execute(() -> spawnVictimSphere(finalPlayer.serverLevel(), victim));
                                        Thread.sleep(150);
                                    } catch (InterruptedException ignored) {
                                        // Thread interrupted
                                        break;
                                    } catch (Exception ignored) {
                                        // Entity or level unavailable
                                        break;
                                    }
                                }
                            });
                            // The particle thread is registered so that stopParticles can
                            // interrupt it from onRemove.
                            PARTICLE_THREADS.put(playerId, particleThread);
                            particleThread.start();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clean up animation if ability was interrupted
                    if (!completed) {
                        finalPlayer.getServer().execute(() -> {
                            if (stopMethod != null) {
                                try { stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_SUFFOCATE_ANIM); } catch (Exception ignored) {
                                    // API not available
                                }
                            }
                            // A charge broken off by a lost target still runs the original onCall,
                            // which finds no one. After onRemove the session is gone, and the call
                            // would start a new charge, so it is not made.
                            if (IS_ACTIVE.containsKey(playerId)) {
                                try { originalOnCallMethod.invoke(ability, finalBender, finalDeltaT); } catch (Exception ignored) {
                                    // Errors during cleanup
                                }
                            }
                            // The entry is removed after the original onCall has run. A completed
                            // session keeps it, and with it the victim sphere, until onRemove.
                            IS_ACTIVE.remove(playerId);
                        });
                    }
                }
            }).start();
        }
    }
}
