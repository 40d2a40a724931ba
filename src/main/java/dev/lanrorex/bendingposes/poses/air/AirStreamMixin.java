/*
 * Gives the air stream a 12-tick wind-up with a pose and a trail of cloud puffs along an estimated
 * right-hand path, then runs the original onCall. A left click plays alternating swipe poses and
 * launches the held stream 4 ticks later. The onCall head cancels the call and starts a particle
 * thread and a timer thread that share a per-player running marker; the timer's server-thread task
 * removes the marker, sets a re-entry flag and calls onCall reflectively through the head. The
 * left-click path moves the stream into a pending map at once, and onRemove kills any stream still
 * waiting there.
 */
package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.air.AbilityAirStream;
import dev.saperate.elementals.entities.air.AirStreamEntity;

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

@Mixin(value = AbilityAirStream.class, remap = false)
public abstract class AirStreamMixin {

    @Unique private static final ResourceLocation AIR_STREAM_WINDUP = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_ball");
    @Unique private static final ResourceLocation AIR_SWIPE_RIGHT = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_swipe_r");
    @Unique private static final ResourceLocation AIR_SWIPE_LEFT = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_swipe_l");
    @Unique private static final int DELAY_TICKS = 12;
    @Unique private static final int SWIPE_DELAY_TICKS = 4;

    @Unique private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();
    /**
     * Per-player wind-up marker shared by the particle loop and the timer task; its removal by
     * either the task or onRemove ends the trail.
     */
    @Unique private static final Map<UUID, Boolean> PARTICLE_RUNNING = new ConcurrentHashMap<>();
    /**
     * Next swipe side per player; absent means right.
     */
    @Unique private static final Map<UUID, Boolean> USE_RIGHT_SWIPE = new ConcurrentHashMap<>();
    /**
     * Streams detached from their bender on a left click, waiting out the swipe delay before
     * launch.
     */
    @Unique private static final Map<UUID, AirStreamEntity> PENDING_STREAMS = new ConcurrentHashMap<>();

    @Unique private static Class<?> apiClass = null;
    @Unique private static Method playMethod = null;
    @Unique private static Method stopMethod = null;
    @Unique private static Method originalOnCallMethod = null;
    @Unique private static boolean isApiLoaded = false;

    /**
     * Resolves onCall first, so it is set even when the animation API lookup fails; on any failure
     * the whole load runs again on the next call.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityAirStream.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);

            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);

            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Approximates the right hand's path during the wind-up animation
    private static Vec3 getRightHandPosition(ServerPlayer player, double progress) {
        Vec3 pos = player.position();
        Vec3 lookVec = player.getLookAngle();
        // A horizontal vector a quarter turn from the look direction. It is not normalised: its
        // length is the horizontal part of the look vector, so the side and forward offsets shrink
        // as the player looks up or down.
        Vec3 rightVec = new Vec3(-lookVec.z, 0, lookVec.x);

        double armExtension;
        double armHeight;
        double armSide;

        // Two linear phases meet at progress 0.58. The thrust takes extension from 0.4 to 1.0,
        // height from 0.3 to 0.6 and side from 0.35 to 0.25, and the follow-through brings them to
        // 0.6, 0.3 and 0.15. At progress 0.29, thrustProgress is 0.5, giving 0.7, 0.45 and 0.3.
        if (progress <= 0.58) {
            double thrustProgress = progress / 0.58;
            armExtension = 0.4 + thrustProgress * 0.6;
            armHeight = 0.3 + thrustProgress * 0.3;
            armSide = 0.35 - thrustProgress * 0.1;
        } else {
            double followProgress = (progress - 0.58) / 0.42;
            armExtension = 1.0 - followProgress * 0.4;
            armHeight = 0.6 - followProgress * 0.3;
            armSide = 0.25 - followProgress * 0.1;
        }

        // Height is eye height minus 0.9 plus armHeight; with eye height 1.62 and armHeight 0.45,
        // the puff sits 1.17 above the feet.
        return pos.add(
            lookVec.x * armExtension + rightVec.x * armSide,
            player.getEyeHeight() - 0.9 + armHeight,
            lookVec.z * armExtension + rightVec.z * armSide
        );
    }

    private static void spawnParticles(ServerPlayer player, long elapsed, long duration) {
        ServerLevel level = player.serverLevel();
        double progress = Math.min(1.0, (double)elapsed / duration);
        Vec3 handPos = getRightHandPosition(player, progress);

        level.sendParticles(
            ParticleTypes.CLOUD,
            handPos.x, handPos.y, handPos.z,
            1, 0.05, 0.05, 0.05, 0.0
        );
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onStreamStart(Bender bender, long deltaT, CallbackInfo ci) {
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
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_STREAM_WINDUP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ci.cancel();

        // The marker is set before either thread starts, so the particle loop's first check
        // passes.
        PARTICLE_RUNNING.put(playerId, true);

        final Bender finalBender = bender;
        final long finalDeltaT = deltaT;
        final AbilityAirStream ability = (AbilityAirStream)(Object)this;
        final ServerPlayer finalPlayer = serverPlayer;

        // Taken once on the calling thread and captured by the particle thread, so its elapsed
        // times count from the cancelled call.
        long startTime = System.currentTimeMillis();
        long duration = DELAY_TICKS * 50L;

        Thread particleThread = new Thread(() -> {
            // Ends when the marker is gone or false, when the player is removed or dead, or when
            // 600 ms pass; with a 100 ms sleep that is about six puffs.
            while (PARTICLE_RUNNING.containsKey(playerId) && PARTICLE_RUNNING.get(playerId) &&
                   !finalPlayer.isRemoved() && finalPlayer.isAlive()) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= duration) break;
                finalPlayer.getServer().execute(() -> spawnParticles(finalPlayer, elapsed, duration));
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        particleThread.start();

        new Thread(() -> {
            try {
                Thread.sleep(DELAY_TICKS * 50);

                DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                    // Stops the trail exactly when the wind-up ends, even if the particle thread has
                    // not reached its own time check yet. An entry already cleared by onRemove, or a
                    // player who died or left, means the stream is not started.
                    if (PARTICLE_RUNNING.remove(playerId) == null || !finalPlayer.isAlive()) return null;

                    if (stopMethod != null) {
                        stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_STREAM_WINDUP);
                    }

                    // The flag makes the reflective call below pass through this class's head
                    // injection, which clears it and lets the original onCall body run.
                    IS_DELAYED_EXECUTION.put(playerId, true);

                    return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                });

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clears the re-entry flag when the thread ends, also after an exception.
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }

    @Inject(method = "onLeftClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onStreamLeftClick(Bender bender, boolean started, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();

        // The held stream comes from abilityData; with none, the original left-click handling
        // runs.
        AirStreamEntity stream = (AirStreamEntity) bender.abilityData;
        if (stream == null) return;

        // The stream is detached from the bender at once and is held only in the pending map until
        // the delayed launch or onRemove takes it.
        PENDING_STREAMS.put(playerId, stream);
        bender.abilityData = null;
        bender.setCurrAbility(null);

        loadApi();

        // Alternate between right and left swipe animations
        boolean useRight = USE_RIGHT_SWIPE.getOrDefault(playerId, true);
        ResourceLocation swipeAnim = useRight ? AIR_SWIPE_RIGHT : AIR_SWIPE_LEFT;

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, swipeAnim);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        USE_RIGHT_SWIPE.put(playerId, !useRight);

        ci.cancel();

        final Bender finalBender = bender;
        final ServerPlayer finalPlayer = serverPlayer;

        new Thread(() -> {
            try {
                // 4 ticks of 50 ms give a 200 ms swipe before the stream leaves.
                Thread.sleep(SWIPE_DELAY_TICKS * 50);

                DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                    AirStreamEntity storedStream = PENDING_STREAMS.remove(playerId);
                    if (storedStream == null || storedStream.isRemoved()) return null;

                    PlayerData plrData = PlayerData.get(finalPlayer);
                    float speed = 1;

                    // Speed II is checked first, so holding both upgrades gives 2 rather than 1.5;
                    // with neither, the speed stays 1.
                    if (plrData.canUseUpgrade("airStreamSpeedII")) {
                        speed = 2;
                    } else if (plrData.canUseUpgrade("airStreamSpeedI")) {
                        speed = 1.5f;
                    }

                    // Releases control, then sets the stream's motion from the player's current
                    // pitch and yaw with the chosen speed.
                    storedStream.setControlled(false);
                    storedStream.setDeltaMovement(finalPlayer, finalPlayer.getXRot(), finalPlayer.getYRot(), 0, speed, 0);

                    // Only a bender still holding this stream lets go of it; an ability started
                    // since the click is left alone.
                    if (finalBender.abilityData == storedStream) {
                        finalBender.abilityData = null;
                        finalBender.setCurrAbility(null);
                    }
                    return null;
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void onStreamStop(Bender bender, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();
        IS_DELAYED_EXECUTION.remove(playerId);
        // Removing the marker stops the particle loop at its next check and makes the pending
        // timer task skip the ability.
        PARTICLE_RUNNING.remove(playerId);
        // Resets the swipe order, so the next left click starts with the right swipe again.
        USE_RIGHT_SWIPE.remove(playerId);

        // A stream detached by a left click but not yet launched is killed here, because its
        // launch task will then find the map empty and return.
        AirStreamEntity pending = PENDING_STREAMS.remove(playerId);
        if (pending != null && !pending.isRemoved()) {
            pending.kill();
        }

        loadApi();
        if (stopMethod != null) {
            try {
                // Stops the wind-up pose; the swipe poses are not stopped here.
                stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_STREAM_WINDUP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
