package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.earth.AbilityEarthJump;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin around {@link AbilityEarthJump} so that the earth_jump animation plays when the player
 * activates Earth Jump ability.
 *
 * <p>When the Earth Jump ability is activated (looking up):
 * <ul>
 * <li>Plays {@code earth_jump} animation</li>
 * <li>Delays the actual jump execution for DELAY_TICKS_LOOKING_UP ticks</li>
 * </ul>
 *
 * <p>When the Earth Jump ability is activated (not looking up):
 * <ul>
 * <li>Plays {@code earth_jump2} animation</li>
 * <li>Delays the actual jump execution for DELAY_TICKS_NOT_LOOKING_UP ticks</li>
 * </ul>
 *
 * <p>The {@code PlayerAnimAPI} class is located at runtime by its full name instead of being
 * referenced directly.
 */
@Mixin(value = AbilityEarthJump.class, remap = false)
public abstract class EarthJumpMixin {

    @Unique
    private static final ResourceLocation EARTH_JUMP_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_jump");

    @Unique
    private static final ResourceLocation EARTH_JUMP_2_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_jump2");

    /** Ticks to delay jump execution when looking up */
    @Unique
    private static final int DELAY_TICKS_LOOKING_UP = 13;

    /** Ticks to delay jump execution when not looking up */
    @Unique
    private static final int DELAY_TICKS_NOT_LOOKING_UP = 23;

    /** Map of player UUIDs to delayed execution state */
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

    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            // Store the original method to call it after the delay
            originalOnCallMethod = AbilityEarthJump.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);

            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            
            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper method to check if player is looking up.
     * The threshold is a pitch of -30 degrees (30 degrees up).
     */
    private static boolean isLookingUp(ServerPlayer player) {
        // Minecraft pitch is negative when looking up, so -30 means 30 degrees above the horizon.
        var pitch = player.getXRot();
        // If pitch is <= -30, the player counts as looking up
        return pitch <= -30.0f;
    }

    /**
     * Gets the appropriate animation based on player's viewing angle
     */
    private static ResourceLocation getAnimation(ServerPlayer player) {
        if (isLookingUp(player)) {
            return EARTH_JUMP_ANIM;
        } else {
            return EARTH_JUMP_2_ANIM;
        }
    }

    /**
     * Gets the appropriate delay based on player's viewing angle
     */
    private static int getDelayTicks(ServerPlayer player) {
        if (isLookingUp(player)) {
            return DELAY_TICKS_LOOKING_UP;
        } else {
            return DELAY_TICKS_NOT_LOOKING_UP;
        }
    }

    /**
     * When Earth Jump is activated, play the appropriate animation and delay the jump
     * based on whether the player is looking up.
     */
    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onEarthJumpStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        
        UUID playerId = serverPlayer.getUUID();
        
        // Check if this is the delayed execution (coming from our thread)
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            // Consumed so only the single re-entrant call from the delayed thread passes through.
            IS_DELAYED_EXECUTION.remove(playerId);
            return; // Let the original method execute
        }

        loadApi();

        // Animation and delay are each decided from the pitch read here; both use the same
        // threshold, so earth_jump always pairs with 13 ticks and earth_jump2 with 23.
        ResourceLocation anim = getAnimation(serverPlayer);
        int delayTicks = getDelayTicks(serverPlayer);

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, anim);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancel the method execution to delay it
        ci.cancel();

        // Add slowness potion effect to prevent movement during animation
        serverPlayer.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, delayTicks + 2, 254, false, false, false));
        
        // Schedule delayed execution: execute jump after delay
        // Parameters to pass to the delayed execution
        Bender finalBender = bender;
        long finalDeltaT = deltaT;
        AbilityEarthJump ability = (AbilityEarthJump)(Object)this;
        
        new Thread(() -> {
            try {
                // 13 ticks is 650 ms and 23 ticks is 1150 ms, timed by sleeping rather than by
                // server ticks.
                Thread.sleep(delayTicks * 50L); // Convert ticks to milliseconds (1 tick = 50ms)
                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    // Remove the slowness potion effect
                    serverPlayer.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                    // Set before the call because the reflective invoke re-enters this injector at
                    // HEAD.
                    IS_DELAYED_EXECUTION.put(playerId, true);
                    return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }
}
