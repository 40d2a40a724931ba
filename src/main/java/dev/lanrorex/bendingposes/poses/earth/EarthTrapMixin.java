/*
 * Turns earth trap into a targeted ability with a windup and then a loop. The onCall injection
 * picks a living target by raycast or by an aim-assist box; with no target it lets the original
 * onCall run. Otherwise it plays the earth_pillar windup, cancels the call and records the target
 * in WINDING_UP. A worker thread waits 830 ms, polling so that onRemove can abort it, then spawns
 * the trap on the server thread through activateTrap instead of the original onCall. After 90 ms
 * more it swaps to the earth_pillar2 loop and marks IS_LOOPING, which onRemove reads to play
 * earth_pillar3.
 */
package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.earth.AbilityEarthTrap;
import dev.saperate.elementals.elements.earth.EarthElement;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;
import dev.saperate.elementals.utils.SapsUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityEarthTrap.class, remap = false)
public abstract class EarthTrapMixin {

    @Unique
    private static final ResourceLocation EARTH_PILLAR_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pillar");

    @Unique
    private static final ResourceLocation EARTH_PILLAR_LOOP_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pillar2");

    @Unique
    private static final ResourceLocation EARTH_PILLAR_END_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pillar3");

    /**
     * The worker checks for cancellation every 50 ms during this windup, so an abort is noticed
     * within about one poll.
     */
    @Unique
    private static final long DELAY_MS = 830L;

    @Unique
    private static final long LOOP_SWAP_MS = 920L;

    /**
     * Half the side of the aim-assist cube, so the search box spans 7 blocks on each axis.
     */
    @Unique
    private static final double AIM_ASSIST_RADIUS = 3.5;

    @Unique
    private static final double RAYCAST_RANGE = 16.0;

    /**
     * A present key means a windup is pending for that player and holds the target chosen at cast
     * time; onRemove and the failure paths cancel the worker by removing it.
     */
    @Unique
    private static final Map<UUID, LivingEntity> WINDING_UP = new ConcurrentHashMap<>();

    /**
     * Players whose trap reached the loop animation; onRemove uses the result of removing the
     * player to decide whether to play the end animation.
     */
    @Unique
    private static final Set<UUID> IS_LOOPING = ConcurrentHashMap.newKeySet();

    @Unique
    private static Class<?> apiClass = null;
    @Unique
    private static Method playMethod = null;
    @Unique
    private static Method stopMethod = null;
    @Unique
    private static boolean isApiLoaded = false;

    @Unique
    private static void loadApi() {
        // Lookup failures are swallowed and isApiLoaded stays false, so the lookups are retried on
        // each call and each animation call is skipped while its Method is null.
        if (isApiLoaded) return;
        try {
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            isApiLoaded = true;
        } catch (Exception ignored) {
        }
    }

    @Unique
    private static LivingEntity findTargetEntity(Player player) {
        // First try precise raycast
        HitResult hit = SapsUtils.raycastFull(player, RAYCAST_RANGE, false);
        // An entity hit counts only when it is living; any other entity falls through to aim
        // assist.
        if (hit != null && hit.getType() == HitResult.Type.ENTITY) {
            Entity entity = ((EntityHitResult) hit).getEntity();
            if (entity instanceof LivingEntity livingEntity) return livingEntity;
        }

        // If precise raycast doesn't hit, use aim assist
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // When the raycast misses, the aim point is the full 16-block reach along the look vector;
        // a block hit pulls it back to the hit location, so a wall 5 blocks away centres the box 5
        // blocks out rather than 16.
        Vec3 end = start.add(look.scale(RAYCAST_RANGE));

        if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
            end = hit.getLocation();
        }

        // Box-shaped search area around the aim point
        AABB searchBox = new AABB(
                end.x - AIM_ASSIST_RADIUS, end.y - AIM_ASSIST_RADIUS, end.z - AIM_ASSIST_RADIUS,
                end.x + AIM_ASSIST_RADIUS, end.y + AIM_ASSIST_RADIUS, end.z + AIM_ASSIST_RADIUS);

        // Returns the first match in the list order of getEntitiesOfClass, not the nearest; the
        // caster and dead entities are excluded, and an empty box yields null.
        return player.level().getEntitiesOfClass(LivingEntity.class, searchBox,
                        e -> e != player && e.isAlive())
                .stream()
                .findFirst()
                .orElse(null);
    }

    @Unique
    private static void activateTrap(Bender bender, LivingEntity victim, AbilityEarthTrap ability) {
        Player player = bender.player;

        // Spawn earth block
        BlockState state = player.level().getBlockState(victim.getOnPos().below());
        // The block below the victim must be bendable; otherwise the current ability is cleared,
        // and the caller reads currAbility null as a failed spawn.
        if (!EarthElement.isBlockBendable(state, bender)) {
            bender.setCurrAbility(null);
            return;
        }

        // The block entity is added before chi is charged, so a failed charge has to discard it
        // again.
        EarthBlockEntity block = new EarthBlockEntity(player.level(), player, victim.getX(), victim.getY(), victim.getZ());
        block.setBlockState(state);
        block.setModelShapeId(2);
        player.level().addFreshEntity(block);

        // Costs 5 chi; on failure the block is discarded and both currAbility and abilityData are
        // cleared.
        if (!bender.reduceChi(5.0F))
        {
            block.discard();
            bender.setCurrAbility(null);
            bender.abilityData = null;
            return;
        }

        // abilityData holds the victim and then the block, and setting the current ability marks
        // the trap as running for the worker's later checks.
        bender.abilityData = new Object[]{victim, block};
        bender.setCurrAbility(ability);
    }

    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void onEarthTrapStop(Bender bender, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();
        // Removing the windup entry makes a pending worker exit at its next poll or at its
        // server-side check.
        WINDING_UP.remove(playerId);
        // Set.remove returns true only if the player had reached the loop phase.
        boolean wasLooping = IS_LOOPING.remove(playerId);

        loadApi();

        // Manually transition through the third animation if stopped during the loop
        if (wasLooping) {
            if (stopMethod != null) {
                try {
                    stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_LOOP_ANIM);
                } catch (Exception ignored) {
                }
            }
            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_END_ANIM);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onEarthTrapStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();
        // A repeat cast during the windup is swallowed, so it neither restarts the timer nor runs
        // the original onCall.
        if (WINDING_UP.containsKey(playerId)) {
            ci.cancel();
            return;
        }

        LivingEntity target = findTargetEntity(serverPlayer);
        // Without a target the injection returns uncancelled, so the original onCall runs with no
        // pose or delay.
        if (target == null) return;

        loadApi();

        // Play windup animation
        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
            } catch (Exception ignored) {
            }
        }

        ci.cancel();
        // Stored before the thread starts, so the worker's first poll already sees the entry.
        WINDING_UP.put(playerId, target);
        Bender finalBender = bender;
        AbilityEarthTrap ability = (AbilityEarthTrap) (Object) this;

        new Thread(() -> {
            boolean completed = false;
            try {
                long start = System.currentTimeMillis();

                // 0.83 second delay
                while (System.currentTimeMillis() - start < DELAY_MS) {
                    // onRemove removed the entry; returning here leaves completed false, so the
                    // finally block schedules the windup cleanup.
                    if (!WINDING_UP.containsKey(playerId)) return;
                    Thread.sleep(50);
                }

                completed = DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    // Checked again on the server thread because the entry can be removed between
                    // the last poll and this task running.
                    if (!WINDING_UP.containsKey(playerId)) return false;


                    // The trap is set up here directly rather than through the original onCall.
                    activateTrap(finalBender, target, ability);

                    // The trap failed to spawn (e.g., block not bendable or not enough chi)
                    if (finalBender.currAbility == null) {
                        if (stopMethod != null) {
                            try {
                                stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
                            } catch (Exception ignored) {
                            }
                        }
                        WINDING_UP.remove(playerId);
                        return false;
                    }

                    // Completed before the remaining steps so the finally block does not repeat the
                    // windup cleanup.
                    WINDING_UP.remove(playerId);
                    return true;
                });
                // Any result but a successful spawn ends the worker, and the finally block then
                // stops the windup pose and clears the entry.
                if (!completed) return;

                // 0.09-second gap between animations
                Thread.sleep(90);

                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    // The trap may have ended during the gap; then only the windup pose is stopped
                    // and IS_LOOPING is left unset.
                    if (finalBender.abilityData == null || finalBender.currAbility == null) {
                        if (stopMethod != null) {
                            stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
                        }
                        return null;
                    }

                    // Marked before the swap so that a later onRemove knows to play the end
                    // animation.
                    IS_LOOPING.add(playerId);

                    // Swap Animation: Stop Windup, Play Loop
                    if (stopMethod != null) {
                        try {
                            stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
                        } catch (Exception ignored) {
                        }
                    }
                    if (playMethod != null) {
                        try {
                            playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_LOOP_ANIM);
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                });

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleanup if the thread exited before the trap was activated
                if (!completed) {
                    // Runs the cleanup through the server's executor after an early return, a
                    // thrown exception or a failed spawn.
                    serverPlayer.getServer().execute(() -> {
                        if (stopMethod != null) {
                            try {
                                stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
                            } catch (Exception ignored) {
                            }
                        }
                        WINDING_UP.remove(playerId);
                    });
                }
            }
        }).start();
    }
}
