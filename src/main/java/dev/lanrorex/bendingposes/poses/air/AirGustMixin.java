/*
 * Adds a charge-and-hold flow with pose animations to the air gust ability's right click. A press
 * cancels the real call and plays a windup chosen from the player's state: on the ground, airborne
 * looking down, or airborne otherwise. It also starts a timer thread. If the button is still held
 * when the timer fires, the server thread switches to a hold animation, starts a tracker thread,
 * and replays the real press by reflection behind a per-player flag. The tracker swaps the hold
 * animation as the state changes, and while the player is airborne and not looking down it boosts
 * horizontal speed and emits clouds. Releasing during windup or hold plays a closing animation,
 * and releasing during hold also ends the tracker.
 */
package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.air.AbilityAirGust;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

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

@Mixin(value = AbilityAirGust.class, remap = false)
public abstract class AirGustMixin {

    /**
     * The first three are the ground windup, hold and release animations. The ag variants replace
     * windup and hold while airborne: AG and AG2 when looking down, AG3 and AG4 otherwise.
     */
    @Unique
    private static final ResourceLocation AIR_GUST_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust");

    @Unique
    private static final ResourceLocation AIR_GUST_ANIM2 = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust2");

    @Unique
    private static final ResourceLocation AIR_GUST_ANIM3 = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust3");

    @Unique
    private static final ResourceLocation AIR_GUST_AG_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust_ag");

    @Unique
    private static final ResourceLocation AIR_GUST_AG_ANIM2 = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust_ag2");

    @Unique
    private static final ResourceLocation AIR_GUST_AG3_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust_ag3");

    @Unique
    private static final ResourceLocation AIR_GUST_AG4_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_gust_ag4");

    /**
     * Windup delays in ticks at 50 ms each: 17 on the ground (850 ms), 10 airborne looking down
     * (500 ms), and 18 airborne otherwise (900 ms).
     */
    @Unique
    private static final int GROUND_DELAY_TICKS = 17;

    @Unique
    private static final int AIR_DOWN_DELAY_TICKS = 10;

    @Unique
    private static final int AIR_OTHER_DELAY_TICKS = 18;

    /**
     * Set just before the reflective replay so the hook lets exactly that one call through.
     */
    @Unique
    private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();
    /**
     * Present from the press until the timer fires or the button is released. The value is the
     * windup animation to stop.
     */
    @Unique
    private static final Map<UUID, ResourceLocation> IS_WAITING_FOR_DELAY = new ConcurrentHashMap<>();
    /**
     * Present during the hold phase. Its removal is what ends the tracker loop.
     */
    @Unique
    private static final Map<UUID, Boolean> IS_ANIM2_PLAYING = new ConcurrentHashMap<>();
    /**
     * Kept so that a release can interrupt the player's tracker while it sleeps.
     */
    @Unique
    private static final Map<UUID, Thread> ANIMATION_TRACKERS = new ConcurrentHashMap<>();

    @Unique
    private static Class<?> apiClass = null;
    @Unique
    private static Method playMethod = null;
    @Unique
    private static Method stopMethod = null;
    @Unique
    private static Method originalOnRightClickMethod = null;
    /**
     * Stays false after a failed lookup, so each later call retries it.
     */
    @Unique
    private static boolean isApiLoaded = false;

    /**
     * If the animator class is missing, the windup delay and replay still happen, but no tracker
     * starts, because tracking begins only when playMethod is set.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnRightClickMethod = AbilityAirGust.class.getDeclaredMethod("onRightClick", Bender.class, boolean.class);
            originalOnRightClickMethod.setAccessible(true);

            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);

            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isLookingDown(ServerPlayer player) {
        // Minecraft pitch is positive when looking down, so more than 30 degrees below horizontal
        // counts. Exactly 30 does not.
        return player.getXRot() > 30.0f;
    }

    private static boolean isInAir(ServerPlayer player) {
        return !player.onGround();
    }

    // 0 = on ground, 1 = in air looking down, 2 = in air otherwise
    private static int getAbilityState(ServerPlayer player) {
        // Being on the ground takes priority over pitch, so a grounded player looking straight
        // down is state 0.
        if (!isInAir(player)) {
            return 0;
        }
        return isLookingDown(player) ? 1 : 2;
    }

    /**
     * For example, an airborne player at pitch 45 gives state 1 and AIR_GUST_AG_ANIM, while pitch
     * 10 gives state 2 and AIR_GUST_AG3_ANIM.
     */
    private static ResourceLocation getAnimation1(ServerPlayer player) {
        int state = getAbilityState(player);
        return switch (state) {
            case 1 -> AIR_GUST_AG_ANIM;
            case 2 -> AIR_GUST_AG3_ANIM;
            default -> AIR_GUST_ANIM;
        };
    }

    /**
     * The tracker calls this on every pass, so the hold animation follows the player's current
     * state.
     */
    private static ResourceLocation getAnimation2(ServerPlayer player) {
        int state = getAbilityState(player);
        return switch (state) {
            case 1 -> AIR_GUST_AG_ANIM2;
            case 2 -> AIR_GUST_AG4_ANIM;
            default -> AIR_GUST_ANIM2;
        };
    }

    /**
     * Read only at press time, so landing or turning during the windup does not change the delay.
     */
    private static int getDelayTicks(ServerPlayer player) {
        int state = getAbilityState(player);
        return switch (state) {
            case 1 -> AIR_DOWN_DELAY_TICKS;
            case 2 -> AIR_OTHER_DELAY_TICKS;
            default -> GROUND_DELAY_TICKS;
        };
    }

    /**
     * Scales each horizontal axis by 1.2, capped at 1.5 while keeping its sign. For example, x 1.0
     * becomes 1.2, x -2.0 becomes -1.5, and 0 stays 0. Vertical speed is left alone, and repeated
     * calls push the speed toward the cap.
     */
    private static void modifyKnockback(ServerPlayer player) {
        if (isInAir(player) && !isLookingDown(player)) {
            Vec3 motion = player.getDeltaMovement();
            double maxVelocity = 1.5;
            double newX = Math.min(Math.abs(motion.x * 1.2), maxVelocity) * Math.signum(motion.x);
            double newZ = Math.min(Math.abs(motion.z * 1.2), maxVelocity) * Math.signum(motion.z);
            player.setDeltaMovement(newX, motion.y, newZ);
        }
    }

    private static void startAnimationTracking(ServerPlayer player, UUID playerId, ResourceLocation initialAnim) {
        // Holds the hold animation now playing so that a state change stops the right one. The
        // AtomicReference lets the scheduled lambdas update it.
        AtomicReference<ResourceLocation> currentAnim = new AtomicReference<>(initialAnim);

        Thread tracker = new Thread(() -> {
            // Interruption during sleep is caught as an Exception, so the loop only ends once the
            // flag is removed or the player has left.
            while (IS_ANIM2_PLAYING.containsKey(playerId) && !player.isRemoved()) {
                try {
                    Thread.sleep(50);

                    // Each pass queues one task on the server thread. The task checks the flag
                    // again, so a task queued just before a release does nothing.
                    DelayedAbilityManager.runOnServerThread(player, () -> {
                        if (IS_ANIM2_PLAYING.containsKey(playerId)) {
                            ResourceLocation expectedAnim = getAnimation2(player);

                            // For example, landing while AG4 plays makes getAnimation2 return
                            // AIR_GUST_ANIM2, so AG4 is stopped and the ground hold animation
                            // starts.
                            if (!expectedAnim.equals(currentAnim.get())) {
                                if (playMethod != null && stopMethod != null) {
                                    stopMethod.invoke(null, player.serverLevel(), player, currentAnim.get());
                                    playMethod.invoke(null, player.serverLevel(), player, expectedAnim);
                                    currentAnim.set(expectedAnim);
                                }
                            }

                            modifyKnockback(player);

                            // Sends three clouds half a block above the feet, spread 0.3 across
                            // and 0.1 up.
                            if (isInAir(player) && !isLookingDown(player)) {
                                ServerLevel level = player.serverLevel();
                                Vec3 pos = player.position();
                                level.sendParticles(ParticleTypes.CLOUD,
                                        pos.x, pos.y + 0.5, pos.z,
                                        3,
                                        0.3, 0.1, 0.3,
                                        0.02
                                );
                            }
                        }
                        return null;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tracker.start();
        // Stored after start, but on the server thread, where a release cannot come in between.
        ANIMATION_TRACKERS.put(playerId, tracker);
    }

    @Inject(method = "onRightClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onRightClick(Bender bender, boolean started, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        UUID playerId = serverPlayer.getUUID();

        // Consumed once, so the reflective replay reaches the real onRightClick.
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return;
        }

        loadApi();

        if (started) {
            // A repeat press during the windup returns without cancelling, so it reaches the
            // original method but starts no new windup.
            if (IS_WAITING_FOR_DELAY.containsKey(playerId)) {
                return;
            }
            ResourceLocation anim1 = getAnimation1(serverPlayer);
            // Holds the windup animation started here, so a release stops that one.
            IS_WAITING_FOR_DELAY.put(playerId, anim1);

            // The delay and the hold animation are fixed from the state at press time. The tracker
            // later corrects the hold animation if the state changes.
            int delayTicks = getDelayTicks(serverPlayer);

            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, anim1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cancelled so the real press runs only from the timer, after the windup.
            ci.cancel();

            Bender finalBender = bender;
            AbilityAirGust ability = (AbilityAirGust) (Object) this;
            ServerPlayer finalPlayer = serverPlayer;
            ResourceLocation anim2 = getAnimation2(serverPlayer);

            new Thread(() -> {
                try {
                    Thread.sleep(delayTicks * 50L);

                    DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
                        // A missing entry means the button was released during the windup, so
                        // nothing fires.
                        if (IS_WAITING_FOR_DELAY.containsKey(playerId)) {
                            IS_WAITING_FOR_DELAY.remove(playerId);

                            if (stopMethod != null) {
                                stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, anim1);
                            }
                            if (playMethod != null) {
                                playMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, anim2);
                                IS_ANIM2_PLAYING.put(playerId, true);

                                // The tracker starts only when playMethod is available.
                                startAnimationTracking(finalPlayer, playerId, anim2);
                            }

                            // Set before the invoke, so the replayed press, passed as started
                            // true, gets through the hook.
                            IS_DELAYED_EXECUTION.put(playerId, true);
                            originalOnRightClickMethod.invoke(ability, finalBender, true);
                        }
                        return null;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally clears the guard once the wait and scheduling end, whether or
                    // not they threw.
                    IS_DELAYED_EXECUTION.remove(playerId);
                }
            }).start();

        } else {
            // Neither release branch cancels, so the original onRightClick still runs with started
            // false. A release during the windup fires no gust: it stops the windup and plays the
            // closing animation.
            if (IS_WAITING_FOR_DELAY.containsKey(playerId)) {
                ResourceLocation anim1 = IS_WAITING_FOR_DELAY.remove(playerId);

                if (stopMethod != null) {
                    try {
                        stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, anim1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (playMethod != null) {
                    try {
                        playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_GUST_ANIM3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (IS_ANIM2_PLAYING.containsKey(playerId)) {
                // Removing the flag ends the tracker loop, and the interrupt cuts its current
                // sleep short.
                IS_ANIM2_PLAYING.remove(playerId);

                Thread tracker = ANIMATION_TRACKERS.remove(playerId);
                if (tracker != null) {
                    tracker.interrupt();
                }

                if (stopMethod != null) {
                    try {
                        // The animation to stop is recomputed from the player's state at release
                        // time.
                        stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, getAnimation2(serverPlayer));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (playMethod != null) {
                    try {
                        playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_GUST_ANIM3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
