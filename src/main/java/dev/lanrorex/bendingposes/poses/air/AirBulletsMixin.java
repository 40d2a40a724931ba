/*
 * Puts a windup animation in front of the air bullets ability and alternates right and left swipe
 * animations on each shot. The onCall hook cancels the real call, plays the windup, and starts a
 * particle thread and a timer thread. After 17 ticks the timer replays onCall by reflection on the
 * server thread, and a per-player flag lets that replay through the hook. The onLeftClick hook
 * picks a swipe side, flips it, and runs the real method by reflection behind a guard flag.
 * Per-player state sits in static maps shared by every instance, and onRemove clears it all and
 * stops the windup.
 */
package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.air.AbilityAirBullets;
import dev.saperate.elementals.entities.air.AirBulletEntity;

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

/**
 * With remap false, the injected method names are used exactly as written and must match the
 * ability class's own member names.
 */
@Mixin(value = AbilityAirBullets.class, remap = false)
public abstract class AirBulletsMixin {

    @Unique
    private static final ResourceLocation AIR_BULLETS_WINDUP = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_bullets");

    @Unique
    private static final ResourceLocation AIR_SWIPE_RIGHT = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_swipe_r");
    @Unique
    private static final ResourceLocation AIR_SWIPE_LEFT = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_swipe_l");

    /**
     * Windup length in game ticks. At 50 ms a tick, 17 ticks is 850 ms, which serves both as the
     * timer's sleep and as the particle loop's cut-off.
     */
    @Unique
    private static final int DELAY_TICKS = 17;

    /**
     * The maps are static and keyed by player UUID, so every instance of the ability shares them.
     * They are concurrent because the particle thread reads PARTICLE_RUNNING off the server
     * thread.
     */
    @Unique
    private static final Map<UUID, Boolean> IS_WINDUP_COMPLETE = new ConcurrentHashMap<>();
    /**
     * True means the next shot plays the right swipe, and a missing entry also counts as right.
     */
    @Unique
    private static final Map<UUID, Boolean> USE_RIGHT_SWIPE = new ConcurrentHashMap<>();
    /**
     * Present while windup particles should keep spawning. Its removal by the timer or by onRemove
     * ends the particle loop.
     */
    @Unique
    private static final Map<UUID, Boolean> PARTICLE_RUNNING = new ConcurrentHashMap<>();
    @Unique
    private static final Map<UUID, Boolean> IS_CALLING_ORIGINAL = new ConcurrentHashMap<>(); // Reentrant guard

    @Unique
    private static Class<?> apiClass = null;
    @Unique
    private static Method playMethod = null;
    @Unique
    private static Method stopMethod = null;
    @Unique
    private static Method originalOnCallMethod = null;
    @Unique
    private static Method originalOnLeftClickMethod = null;
    /**
     * Set only after every lookup succeeds. On any exception it stays false, so each later hook
     * call retries the whole lookup.
     */
    @Unique
    private static boolean isApiLoaded = false;

    /**
     * The original ability methods are resolved before the animator class is loaded by name. If
     * that class is absent, the originals can still be invoked, while playMethod and stopMethod
     * stay null and each hook skips its animation calls.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityAirBullets.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);

            originalOnLeftClickMethod = AbilityAirBullets.class.getDeclaredMethod("onLeftClick", Bender.class, boolean.class);
            originalOnLeftClickMethod.setAccessible(true);

            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);

            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses only the horizontal parts of the look vector, so the particle sits half a block in
     * front of the player whatever the pitch.
     */
    private static void spawnChestParticles(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 lookVec = player.getLookAngle();
        Vec3 position = player.position();

        double chestY = position.y + 1.2;

        int particleCount = 1;
        for (int i = 0; i < particleCount; i++) {
            // The random offsets span ±0.2 on x and ±0.125 on y and z. For example, nextDouble 0.9
            // gives (0.9 - 0.5) * 0.4 = 0.16.
            double xOffset = (player.getRandom().nextDouble() - 0.5) * 0.4;
            double yOffset = (player.getRandom().nextDouble() - 0.5) * 0.25;
            double zOffset = (player.getRandom().nextDouble() - 0.5) * 0.25;

            double x = position.x + lookVec.x * 0.5 + xOffset;
            double y = chestY + yOffset;
            double z = position.z + lookVec.z * 0.5 + zOffset;

            // A count of 1 with zero spread sends exactly one cloud at the computed point, with
            // speed 0.01.
            level.sendParticles(ParticleTypes.CLOUD,
                    x, y, z,
                    1,
                    0, 0, 0,
                    0.01
            );
        }
    }

    /**
     * HEAD injection with cancellable lets the hook stop onCall before any of its body runs.
     */
    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onBulletsStart(Bender bender, long deltaT, CallbackInfo ci) {
        // Benders whose player is not a ServerPlayer skip the windup and run the original onCall
        // directly.
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        UUID playerId = serverPlayer.getUUID();

        // A true flag means this call is the delayed reflective replay after the timer, so
        // it is consumed once and the real onCall runs unchanged.
        if (IS_WINDUP_COMPLETE.containsKey(playerId) && IS_WINDUP_COMPLETE.get(playerId)) {
            IS_WINDUP_COMPLETE.remove(playerId);
            return;
        }

        loadApi();

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_BULLETS_WINDUP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cancelled after the windup starts, so the real onCall runs only later, from the timer.
        ci.cancel();

        PARTICLE_RUNNING.put(playerId, true);

        Bender finalBender = bender;
        long finalDeltaT = deltaT;
        AbilityAirBullets ability = (AbilityAirBullets) (Object) this;
        ServerPlayer finalPlayer = serverPlayer;

        long startTime = System.currentTimeMillis();
        long duration = DELAY_TICKS * 50L;

        // Polls every 100 ms until the flag is gone, the player dies or leaves, or 850 ms pass.
        // That gives about nine particles over a full windup, at elapsed 0, 100 and so on up to
        // 800 ms.
        Thread particleThread = new Thread(() -> {
            while (PARTICLE_RUNNING.containsKey(playerId) &&
                    PARTICLE_RUNNING.get(playerId) &&
                    !finalPlayer.isRemoved() &&
                    finalPlayer.isAlive()) {

                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= duration) {
                    break;
                }

                // The spawn is handed to the server executor, so the level is only touched on the
                // server thread.
                finalPlayer.getServer().execute(() -> spawnChestParticles(finalPlayer));

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        particleThread.start();

        // The timer sleeps the same 850 ms before scheduling the replay. An interrupted sleep or a
        // failure while scheduling is only printed.
        new Thread(() -> {
            try {
                Thread.sleep(DELAY_TICKS * 50L);

                DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                    // Cleared before the replay so the particle loop ends at the same moment the
                    // bullets appear. An entry already cleared by onRemove means the ability was
                    // removed during the windup, and nothing is replayed.
                    if (PARTICLE_RUNNING.remove(playerId) == null) return null;

                    if (stopMethod != null) {
                        stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_BULLETS_WINDUP);
                    }

                    // Must be set before the invoke. Without it, the replay would hit this hook
                    // again and start a new windup every 850 ms instead of firing.
                    IS_WINDUP_COMPLETE.put(playerId, true);
                    originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);

                    // A non-empty bullet array after the real onCall means a volley was created,
                    // so the swipe order restarts with the right hand.
                    Object abilityData = finalBender.abilityData;
                    if (abilityData instanceof AirBulletEntity[] bullets && bullets.length > 0) {
                        USE_RIGHT_SWIPE.put(playerId, true);
                    }
                    return null;
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Inject(method = "onLeftClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onLeftClick(Bender bender, boolean started, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        UUID playerId = serverPlayer.getUUID();

        // If we are internally calling the original method, allow it to run
        if (IS_CALLING_ORIGINAL.containsKey(playerId) && IS_CALLING_ORIGINAL.get(playerId)) {
            IS_CALLING_ORIGINAL.remove(playerId);
            return;
        }

        Object abilityData = bender.abilityData;

        // If abilityData is not a bullet array, no branch runs and the original onLeftClick
        // proceeds untouched.
        if (abilityData instanceof AirBulletEntity[] bullets) {
            // An empty array means no bullets remain. The swipe state is dropped and the original
            // runs uncancelled.
            if (bullets.length == 0) {
                USE_RIGHT_SWIPE.remove(playerId);
                return;
            }

            // Only process on click DOWN
            if (!started) return;

            loadApi();

            // With no entry the first shot swipes right, then left, then right, and so on, because
            // the flipped value is stored before each shot fires.
            boolean useRight = USE_RIGHT_SWIPE.getOrDefault(playerId, true);
            ResourceLocation swipeAnim = useRight ? AIR_SWIPE_RIGHT : AIR_SWIPE_LEFT;

            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, swipeAnim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stored before the invoke, so the side still alternates even if the original throws.
            USE_RIGHT_SWIPE.put(playerId, !useRight);

            // Set guard flag and call original; the reentrant call clears the flag
            IS_CALLING_ORIGINAL.put(playerId, true);
            try {
                // The inner call's HEAD hook returns without cancelling, so the original body runs
                // inside this invoke. The outer call is then cancelled so that body does not run a
                // second time.
                originalOnLeftClickMethod.invoke(this, bender, started);
            } catch (Exception e) {
                e.printStackTrace();
                // Cleared in case the call failed before the HEAD hook consumed the guard.
                IS_CALLING_ORIGINAL.remove(playerId);
            }
            // The original was already run manually above
            ci.cancel();
            return;
        }
    }

    /**
     * Not cancellable, so cleanup happens first and the original onRemove always continues.
     */
    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void onBulletsStop(Bender bender, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        UUID playerId = serverPlayer.getUUID();

        // Dropping the guard flags as well means the next onCall or onLeftClick goes through the
        // windup and swipe logic rather than passing straight to the original.
        IS_WINDUP_COMPLETE.remove(playerId);
        USE_RIGHT_SWIPE.remove(playerId);
        PARTICLE_RUNNING.remove(playerId);
        IS_CALLING_ORIGINAL.remove(playerId);

        // Loading here lets the windup be stopped even when no other hook has loaded the API yet.
        loadApi();
        if (stopMethod != null) {
            try {
                stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_BULLETS_WINDUP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
