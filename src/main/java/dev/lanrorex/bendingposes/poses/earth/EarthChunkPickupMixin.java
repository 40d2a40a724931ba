package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.earth.AbilityEarthChunkPickup;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

import java.lang.reflect.Method;
import java.util.LinkedList;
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
 * Mixin around {@link AbilityEarthChunkPickup} so that earth_pickup plays while the chunk
 * is picked up, and earth_shoot plays when the player hurls a held chunk.
 *
 * <p>On chunk pickup (onCall): {@code earth_pickup} plays, and the actual chunk pickup is delayed by
 * {@link #PICKUP_DELAY_TICKS} ticks. When the player fires (left click): {@code earth_shoot}
 * plays, and the actual chunk shoot is delayed by {@link #SHOOT_DELAY_TICKS} ticks.
 *
 * <p>The {@code PlayerAnimAPI} class is located at runtime by its full name instead of being
 * referenced directly.
 */
@Mixin(value = AbilityEarthChunkPickup.class, remap = false)
public abstract class EarthChunkPickupMixin {

    @Unique
    private static final ResourceLocation EARTH_PICKUP_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_pickup");

    @Unique
    private static final ResourceLocation EARTH_SHOOT_ANIM =
            ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_shoot");

    /** Ticks to delay chunk pickup while playing animation (11 ticks = ~0.55 seconds) */
    @Unique
    private static final int PICKUP_DELAY_TICKS = 11;

    /** Ticks to delay chunk shoot while playing animation (8 ticks = ~0.4 seconds) */
    @Unique
    private static final int SHOOT_DELAY_TICKS = 8;

    /** Map of player UUIDs to delayed execution state */
    @Unique
    private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

    /** Map holding chunk data during shoot animation delay */
    @Unique
    private static final Map<UUID, LinkedList<EarthBlockEntity>> PENDING_CHUNKS = new ConcurrentHashMap<>();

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
    private static boolean isApiLoaded = false;

    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            // Store the original methods to call them after the delay
            originalOnCallMethod = AbilityEarthChunkPickup.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);
            originalOnLeftClickMethod = AbilityEarthChunkPickup.class.getDeclaredMethod("onLeftClick", 
                Bender.class, boolean.class);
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
     * When the player initially calls the chunk pickup (onCall fires at start),
     * play earth_pickup and delay the actual chunk pickup for PICKUP_DELAY_TICKS.
     */
    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onChunkPickupStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        
        // Check whether the player can bend by calling canBend directly
        Object[] canBendResult = null;
        try {
            Class<?> earthElementClass = Class.forName("dev.saperate.elementals.elements.earth.EarthElement");
            Method canBendMethod = earthElementClass.getDeclaredMethod("canBend", Player.class, boolean.class);
            canBendMethod.setAccessible(true);
            // canBend is called with false as its second argument; its result array is only
            // checked for null here.
            canBendResult = (Object[]) canBendMethod.invoke(null, serverPlayer, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // If canBend gives nothing back, leave the original method alone
        if (canBendResult == null) return;
        
        UUID playerId = serverPlayer.getUUID();
        
        // Check if this is the delayed execution (coming from our thread)
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            // Consumed so only the single re-entrant call from the delayed thread passes through.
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
        AbilityEarthChunkPickup ability = (AbilityEarthChunkPickup)(Object)this;
        
        // This separate thread waits about 550 ms (11 × 50 ms); the delayed onCall then runs on the
        // server thread.
        new Thread(() -> {
            try {
                Thread.sleep(PICKUP_DELAY_TICKS * 50L); // Convert ticks to milliseconds (1 tick = 50ms)
                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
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

    /**
     * When the player fires the chunk (left click), play earth_shoot and delay
     * the actual chunk shoot for SHOOT_DELAY_TICKS.
     */
    @Inject(method = "onLeftClick", at = @At("HEAD"), remap = false, cancellable = true)
    private void onChunkLeftClick(Bender bender, boolean started, CallbackInfo ci) {
        if (!started) return; // Only on initial press, not on hold (started=false)
        
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;
        
        UUID playerId = serverPlayer.getUUID();
        
        // Check if this is the delayed execution (coming from our thread)
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return; // Let the original method execute
        }
        
        // Check if a chunk is held
        LinkedList<EarthBlockEntity> chunks = (LinkedList<EarthBlockEntity>) bender.abilityData;
        // An empty list counts as holding nothing, so the original handler runs without delay.
        if (chunks == null || chunks.isEmpty()) return;
        
        // Save the chunk data so we can restore it after the delay
        bender.abilityData = null;
        PENDING_CHUNKS.put(playerId, chunks);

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
        AbilityEarthChunkPickup ability = (AbilityEarthChunkPickup)(Object)this;
        
        new Thread(() -> {
            try {
                Thread.sleep(SHOOT_DELAY_TICKS * 50L); // Convert ticks to milliseconds (1 tick = 50ms)
                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    IS_DELAYED_EXECUTION.put(playerId, true);
                    
                    // Restore chunk data before letting the original method execute
                    LinkedList<EarthBlockEntity> storedChunks = PENDING_CHUNKS.remove(playerId);
                    if (storedChunks != null) {
                        finalBender.abilityData = storedChunks;
                    }
                    
                    // Call original handler with started=true (on press), which the flag set just
                    // before lets through
                    return originalOnLeftClickMethod.invoke(ability, finalBender, true);
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }
}
