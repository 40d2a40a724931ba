/*
 * Delays the earth pillar ability behind a windup pose. The HEAD injection into onCall checks
 * canBend, plays the earth_pillar animation through a PlayerAnimAPI found by reflection, cancels
 * the call and starts a thread. After 850 ms that thread hands a reflective re-call of onCall to
 * the server thread, setting a per-player flag first so the injection lets that call through.
 * After another 500 ms it swaps earth_pillar for earth_pillar3. The flag map is shared by the
 * injection, the worker thread and the server thread.
 */
package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.earth.AbilityEarthPillar;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps onCall so the pose animation plays first and the real ability runs after a windup timed
 * on a separate thread.
 */
@Mixin(value = AbilityEarthPillar.class, remap = false)
public abstract class EarthPillarMixin {

    @Unique
    private static final ResourceLocation EARTH_PILLAR_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pillar");

    @Unique
    private static final ResourceLocation EARTH_PILLAR_3_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pillar3");

    /**
     * Counted in game ticks of 50 ms, so 17 ticks gives the 850 ms sleep below.
     */
    @Unique
    private static final int DELAY_TICKS = 17;

    /**
     * Per-player marker meaning the next onCall is the delayed replay and must run the original
     * body; the injection consumes it and the worker's finally clears it.
     */
    @Unique
    private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

    @Unique
    private static Class<?> apiClass = null;
    @Unique
    private static Method playMethod = null;
    @Unique
    private static Method stopMethod = null;
    @Unique
    private static Method originalOnCallMethod = null;
    @Unique
    private static boolean isApiLoaded = false;

    // Load the reflection api on first ability use
    private static void loadApi() {
        // isApiLoaded becomes true only after every lookup succeeds, so a failed lookup is retried
        // on each later cast while fields already found stay set.
        if (isApiLoaded) return;
        try {
            // Looked up before the animation API, so the replay can still work if PlayerAnimAPI is
            // absent; the animation fields then stay null and are skipped.
            originalOnCallMethod = AbilityEarthPillar.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onPillarStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        // Use reflection to call canBend
        Object[] canBendResult = null;
        try {
            Class<?> earthElementClass = Class.forName("dev.saperate.elementals.elements.earth.EarthElement");
            Method canBendMethod = earthElementClass.getDeclaredMethod("canBend", Player.class, boolean.class);
            canBendMethod.setAccessible(true);
            // Invoked with no receiver, so canBend is treated as static; any exception or a null
            // result leaves canBendResult null.
            canBendResult = (Object[]) canBendMethod.invoke(null, serverPlayer, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning without cancelling lets the original onCall run at once, with no pose or
        // delay.
        if (canBendResult == null) return;

        UUID playerId = serverPlayer.getUUID();
        // The replay's reflective call to onCall re-enters this injection; seeing the flag, it
        // removes it and returns without cancelling, so the real ability body runs.
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return;
        }

        loadApi();

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancel immediate execution to wait for the windup
        ci.cancel();

        Bender finalBender = bender;
        long finalDeltaT = deltaT;
        // Casting through Object yields the target AbilityEarthPillar instance this injection runs
        // in.
        AbilityEarthPillar ability = (AbilityEarthPillar) (Object) this;

        // Waits off the server thread; the ability and both animation calls are handed back to it.
        new Thread(() -> {
            try {
                Thread.sleep(DELAY_TICKS * 50L);

                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    IS_DELAYED_EXECUTION.put(playerId, true);

                    // If the lookup of onCall failed, this is null and the invoke throws, which
                    // ends up in the catch below.
                    return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                });

                // Counted from the hand-off of the replay, this gives the pillar pose 500 ms
                // before earth_pillar3 replaces it.
                Thread.sleep(500);

                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    if (stopMethod != null) {
                        stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_ANIM);
                    }
                    if (playMethod != null) {
                        playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PILLAR_3_ANIM);
                    }
                    return null;
                });

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clears the flag even when the sleep or the hand-off throws, so a leftover true
                // does not make a later cast skip its windup.
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }
}
