/*
 * Adds player animations to the earth wall ability by injecting at the head of its onCall and
 * onRightClick methods. A start call plays the wall animation, cancels the original, and has a
 * background thread call the original onCall reflectively on the server thread about 600 ms later.
 * A per-player flag lets that delayed call pass through the same injection. A release plays a stay
 * or dismiss animation, unless an auto-timer upgrade is present, then stops it a second later and
 * leaves the original running. Reflection handles are looked up lazily in loadApi and shared by
 * both paths.
 */
package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.earth.AbilityEarthWall;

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

@Mixin(value = AbilityEarthWall.class, remap = false)
public abstract class EarthWallMixin {

    /**
     * Animation ids in the bendingposes namespace, passed to the animation API's play and stop
     * methods.
     */
    @Unique private static final ResourceLocation EARTH_WALL_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_wall");
    @Unique private static final ResourceLocation EARTH_DISMISS_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_dismiss");
    @Unique private static final ResourceLocation EARTH_STAY_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_stay");

    @Unique private static final int DELAY_TICKS = 12;
    /**
     * Keyed by player UUID, a true entry marks the next onCall for that player as the delayed
     * replay, which the head injection must not cancel again.
     */
    @Unique private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

    // Reflection cache
    @Unique private static Class<?> apiClass = null;
    @Unique private static Method playMethod = null;
    @Unique private static Method stopMethod = null;
    @Unique private static Method originalOnCallMethod = null;
    @Unique private static Method originalOnRightClickMethod = null;
    @Unique private static boolean isApiLoaded = false;

    /**
     * Looks up the original ability methods first and the animation API second, setting
     * isApiLoaded only if every lookup succeeds. Otherwise it retries on each call, and handles
     * found before the failure stay set. For example, if the API class is absent,
     * originalOnCallMethod is set but playMethod stays null, so animations are skipped while the
     * delayed wall still works.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityEarthWall.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);

            originalOnRightClickMethod = AbilityEarthWall.class.getDeclaredMethod("onRightClick", Bender.class, boolean.class);
            originalOnRightClickMethod.setAccessible(true);

            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);

            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts the wall: cancels the original and runs it 600 ms later
    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onWallStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (bender.player instanceof ServerPlayer serverPlayer) {
            UUID playerId = serverPlayer.getUUID();

            // The delayed reflective call re-enters here; let the original run then
            if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
                IS_DELAYED_EXECUTION.remove(playerId);
                return;
            }

            loadApi();

            // A null playMethod means the API failed to load, and the wall is still delayed
            // without an animation.
            if (playMethod != null) {
                try {
                    // Launch the wall animation first
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_WALL_ANIM);
                } catch (Exception e) { e.printStackTrace(); }
            }

            ci.cancel();
            Bender finalBender = bender;
            long finalDeltaT = deltaT;
            // The cast through Object is needed because the mixin class is not declared as
            // AbilityEarthWall, although at runtime this is the ability instance.
            AbilityEarthWall ability = (AbilityEarthWall) (Object) this;

            // The wall pops out after the animation delay
            new Thread(() -> {
                try {
                    // Sleeps on a new plain thread, not the server thread, and hands the delayed
                    // onCall back to it. The wait is a fixed 600 ms, and DELAY_TICKS is not read.
                    Thread.sleep(600);
                    DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                        IS_DELAYED_EXECUTION.put(playerId, true);
                        return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clears the flag even when the sleep or the hand-off throws, so a stale true
                    // entry cannot let a later player call skip the delay.
                    IS_DELAYED_EXECUTION.remove(playerId);
                }
            }).start();
        }
    }

    // Dismisses the wall: plays the stay or dismiss animation
    @Inject(method = "onRightClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onWallRightClick(Bender bender, boolean started, CallbackInfo ci) {
        // Only the release call, where started is false, picks an animation.
        if (started) return;

        if (bender.player instanceof ServerPlayer serverPlayer) {
            PlayerData plrData = PlayerData.get(serverPlayer);

            boolean hasAutoTimer = plrData.canUseUpgrade("earthWallAutoTimer");
            boolean hasDurationUpgrade = plrData.canUseUpgrade("earthWallDurationI");

            // No animation when the wall is on an automatic timer
            if (hasAutoTimer) {
                return;
            }

            loadApi();

            // With the duration upgrade and no auto-timer, the stay animation plays, and without
            // either upgrade the dismiss animation plays.
            ResourceLocation anim = hasDurationUpgrade ? EARTH_STAY_ANIM : EARTH_DISMISS_ANIM;

            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, anim);

                    // Stop the animation after one second
                    new Thread(() -> {
                        try {
                            // Stops whichever animation was chosen after a fixed 1000 ms, on the
                            // server thread.
                            Thread.sleep(1000);
                            // The stop uses the same anim chosen above, so it ends exactly the
                            // animation that was started.
                            if (stopMethod != null) {
                                DelayedAbilityManager.runOnServerThread(serverPlayer,
                                        () -> stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, anim));
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }).start();
                } catch (Exception e) { e.printStackTrace(); }
            }
            // The original method is not cancelled here
        }
    }
}
