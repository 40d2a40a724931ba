/*
 * Puts a roughly one-second wait with a pose animation in front of the tornado ability's onCall.
 * The HEAD injector plays the animation through the player animation API, found by reflection, and
 * cancels the call. It then starts a thread that sleeps and runs the original onCall reflectively
 * on the server thread. That call re-enters the injector, and IS_DELAYED_EXECUTION, set just
 * before it, lets it pass through once.
 */
package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.air.AbilityAirTornado;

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

@Mixin(value = AbilityAirTornado.class, remap = false)
public abstract class AirTornadoMixin {
    @Unique private static final ResourceLocation AIR_TORNADO_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_tornado");
    
    /** Delay before ability activates (19 ticks) */
    @Unique private static final int DELAY_TICKS = 19;
    
    /** Map to track ongoing delayed executions */
    @Unique private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

    @Unique private static Class<?> apiClass = null;
    @Unique private static Method playMethod = null;
    @Unique private static Method originalOnCallMethod = null;
    @Unique private static boolean isApiLoaded = false;

    /**
     * The onCall handle is looked up before the API class, so it is set even when the API is
     * absent; isApiLoaded turns true only once both are found, so until then the lookup repeats on
     * every call.
     */
    private static void loadApi() {
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityAirTornado.class.getDeclaredMethod("onCall", Bender.class, long.class);
            originalOnCallMethod.setAccessible(true);
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onTornadoStart(Bender bender, long deltaT, CallbackInfo ci) {
        // Calls whose player is not a ServerPlayer run unchanged.
        if (bender.player instanceof ServerPlayer serverPlayer) {
            UUID playerId = serverPlayer.getUUID();

            // True only for the reflective re-entry; the entry is removed so the player's next
            // cast is delayed again.
            if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
                IS_DELAYED_EXECUTION.remove(playerId);
                return;
            }

            loadApi();
            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_TORNADO_ANIM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ci.cancel();
            
            final Bender finalBender = bender;
            final long finalDeltaT = deltaT;
            // The cast goes through Object because the mixin class is not typed as the ability; at
            // runtime this is the ability instance.
            final AbilityAirTornado ability = (AbilityAirTornado) (Object) this;
            
            // Only the wait runs off the server thread; the tornado itself is handed back to it.
            new Thread(() -> {
                try {
                    // 19 ticks (~950ms)
                    Thread.sleep(DELAY_TICKS * 50);
                    DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                        // Set on the server thread just before the invoke, so the re-entry sees
                        // it.
                        IS_DELAYED_EXECUTION.put(playerId, true);
                        return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Also clears the flag when the sleep or invoke throws; after a normal
                    // re-entry the entry is already gone and this does nothing.
                    IS_DELAYED_EXECUTION.remove(playerId);
                }
            }).start();
        }
    }
}
