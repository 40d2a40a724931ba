package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.earth.AbilityEarthBlockPickup;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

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
 * Mixin around {@link AbilityEarthBlockPickup} so that earth_pickup plays while the block
 * is picked up, and earth_shoot plays when the player hurls a held block.
 *
 * <p>On block pickup (onCall): {@code earth_pickup} plays, and the actual block pickup is delayed by
 * {@link #PICKUP_DELAY_TICKS} ticks. When the player fires (left click): {@code earth_shoot}
 * plays, and the actual block shoot is delayed by {@link #SHOOT_DELAY_TICKS} ticks. When
 * the player puts down (right click): {@code earth_dismiss} plays instantly (no block shoot).
 *
 * <p>The {@code earthBlockShrapnel} check (via {@link PlayerData#canUseUpgrade}) is performed
 * server-side at trigger time, so a player who doesn't have the upgrade won't trigger
 * {@code earth_shoot} when right-clicking.
 *
 * <p>The {@code PlayerAnimAPI} class is located at runtime by its full name instead of being
 * referenced directly.
 */
@Mixin(value = AbilityEarthBlockPickup.class, remap = false)
public abstract class EarthBlockPickupMixin {

    @Unique
    private static final ResourceLocation EARTH_PICKUP_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pickup");

    @Unique
    private static final ResourceLocation EARTH_SHOOT_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_shoot");

    @Unique
    private static final ResourceLocation EARTH_DISMISS_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_dismiss");

    /** Ticks to delay block pickup while playing animation (11 ticks = ~0.55 seconds) */
    @Unique
    private static final int PICKUP_DELAY_TICKS = 11;

    /** Ticks to delay block shoot while playing animation (8 ticks = ~0.4 seconds) */
    @Unique
    private static final int SHOOT_DELAY_TICKS = 8;

    /** Map of player UUIDs to delayed execution state */
    @Unique
    private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

    /** Map holding block data during shoot animation delay */
    @Unique
    private static final Map<UUID, EarthBlockEntity> PENDING_BLOCKS = new ConcurrentHashMap<>();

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
    @Unique
    private static Method originalOnRightClickMethod = null;
    @Unique
    private static boolean isApiLoaded = false;

    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            // Store the original methods to call them after the delay
            originalOnCallMethod = AbilityEarthBlockPickup.class.getDeclaredMethod("onCall", Bender.class, long.class);
            // setAccessible lets the delayed threads invoke onCall even when it is not public.
            originalOnCallMethod.setAccessible(true);
            originalOnLeftClickMethod = AbilityEarthBlockPickup.class.getDeclaredMethod("onLeftClick", 
                Bender.class, boolean.class);
            originalOnLeftClickMethod.setAccessible(true);
            originalOnRightClickMethod = AbilityEarthBlockPickup.class.getDeclaredMethod("onRightClick", 
                Bender.class, boolean.class);
            originalOnRightClickMethod.setAccessible(true);
            
            // Looked up by name so this class still loads when the animation library is absent;
            // then playMethod stays null and no animation plays.
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            
            // Set only after every lookup succeeds; on any failure the next call retries the whole
            // lookup, and the original-method handles may stay set while playMethod is null.
            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the player initially calls the block pickup (onCall fires at start),
     * play earth_pickup and delay the actual pickup for PICKUP_DELAY_TICKS.
     */
    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onBlockPickupStart(Bender bender, long deltaT, CallbackInfo ci) {
        // Client-side benders pass through untouched; only the server plays animations and delays
        // the ability.
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        
        UUID playerId = serverPlayer.getUUID();
        
        // Check if this is the delayed execution (coming from our thread)
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            // The flag is consumed here so only the single re-entrant call from the delayed thread
            // passes through; the thread's finally also clears it if the call never arrives.
            IS_DELAYED_EXECUTION.remove(playerId);
            return; // Let the original method execute
        }

        loadApi();

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_PICKUP_ANIM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancel the method execution to delay it
        ci.cancel();
        
        // Schedule delayed execution: execute actual pickup after delay
        // Parameters to pass to the delayed execution
        Bender finalBender = bender;
        long finalDeltaT = deltaT;
        AbilityEarthBlockPickup ability = (AbilityEarthBlockPickup)(Object)this;
        
        // This new thread only waits, about 550 ms (11 ticks × 50 ms), not tied to the server's
        // tick rate; the original onCall then runs on the server thread.
        new Thread(() -> {
            try {
                Thread.sleep(PICKUP_DELAY_TICKS * 50L); // Convert ticks to milliseconds (1 tick = 50ms)
                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    // The flag must be set before the reflective call, because that call re-enters
                    // this injector at HEAD and would otherwise be cancelled and delayed again.
                    IS_DELAYED_EXECUTION.put(playerId, true);
                    // Invoking through reflection still runs the mixed-in method, so the HEAD injector
                    // above sees this call too.
                    return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }

    /**
     * When the player fires the block (left click), play earth_shoot and delay
     * the actual block shoot for SHOOT_DELAY_TICKS.
     */
    @Inject(method = "onLeftClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onBlockLeftClick(Bender bender, boolean started, CallbackInfo ci) {
        // The delayed thread re-invokes with started=true, so it also passes this check and
        // reaches the flag test below.
        if (!started) return; // Only on initial press, not on hold (started=false)
        
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        
        UUID playerId = serverPlayer.getUUID();
        
        // Check if this is the delayed execution (coming from our thread)
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return; // Let the original method execute
        }
        
        // Check if a block is held
        EarthBlockEntity blockEntity = (EarthBlockEntity) bender.abilityData;
        // With nothing held the original handler runs immediately and no animation plays.
        if (blockEntity == null) return;
        
        // Save the block data so we can restore it after the delay
        bender.abilityData = null;
        // One pending block per player; a second press within the delay replaces the stored entry.
        PENDING_BLOCKS.put(playerId, blockEntity);

        loadApi();

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_SHOOT_ANIM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancel the method execution to delay it
        ci.cancel();
        
        // Schedule delayed execution: execute actual shoot after delay
        Bender finalBender = bender;
        AbilityEarthBlockPickup ability = (AbilityEarthBlockPickup)(Object)this;
        
        new Thread(() -> {
            try {
                Thread.sleep(SHOOT_DELAY_TICKS * 50L); // Convert ticks to milliseconds (1 tick = 50ms)
                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    IS_DELAYED_EXECUTION.put(playerId, true);
                    
                    // Restore block data before letting the original method execute
                    EarthBlockEntity storedBlock = PENDING_BLOCKS.remove(playerId);
                    // If the entry was already taken by an overlapping thread, abilityData is left as
                    // it is and the original handler still runs.
                    if (storedBlock != null) {
                        finalBender.abilityData = storedBlock;
                    }
                    
                    // Call original handler with started=true (on press)
                    return originalOnLeftClickMethod.invoke(ability, finalBender, true);
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }

    /**
     * When the player puts the block down (right click release), play the appropriate animation:
     * - earth_shoot if shift is held and upgrade available (shrapnel)
     * - earth_dismiss otherwise (instant, no delay)
     */
    @Inject(method = "onRightClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onBlockRightClick(Bender bender, boolean started, CallbackInfo ci) {
        // Only the release is intercepted; the press reaches the original handler unchanged.
        if (started) return; // Only on the release (started=false)
        
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        
        UUID playerId = serverPlayer.getUUID();
        
        // Check if this is the delayed execution (coming from our thread), before the branch is
        // chosen, so the delayed call passes through even if the player stopped sneaking
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return; // Let the original method execute
        }
        
        // Check if player has the earthBlockShrapnel upgrade and is holding shift
        PlayerData plrData = PlayerData.get(serverPlayer);
        // Evaluated on every release, so the shrapnel path is chosen from the upgrade and sneaking
        // state at release time.
        boolean hasShrapnel = plrData.canUseUpgrade("earthBlockShrapnel");
        boolean isShiftHolding = serverPlayer.isShiftKeyDown();
        
        if (hasShrapnel && isShiftHolding) {
            // Play earth_shoot animation with delay (same as left click)
            loadApi();

            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_SHOOT_ANIM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cancel the method execution to delay it
            ci.cancel();
            
            // Schedule delayed execution: execute actual shoot after delay
            Bender finalBender = bender;
            AbilityEarthBlockPickup ability = (AbilityEarthBlockPickup)(Object)this;
            
            new Thread(() -> {
                try {
                    Thread.sleep(SHOOT_DELAY_TICKS * 50L); // Convert ticks to milliseconds (1 tick = 50ms)
                    DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                        IS_DELAYED_EXECUTION.put(playerId, true);
                        
                        // Call original handler with started=false (on release) to trigger shrapnel
                        return originalOnRightClickMethod.invoke(ability, finalBender, false);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IS_DELAYED_EXECUTION.remove(playerId);
                }
            }).start();
        } else {
            // Play earth_dismiss instantly (no delay)
            loadApi();

            // Nothing is cancelled on this path, so the original right-click handler runs at once
            // after the animation starts.
            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_DISMISS_ANIM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
