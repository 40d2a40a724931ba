/*
 * Delays both the earth ravine and the earth spikes abilities behind one shared pose. The HEAD
 * injection into onCall plays earth_ravine/spikes through a PlayerAnimAPI found by reflection and
 * cancels the call. A worker thread then calls onCall again on the server thread after 450 ms.
 * Just before that call a per-player flag is set, so the injection recognises the replay and lets
 * the original body run. The flag map is static and keyed only by player, so both ability types
 * share it.
 */
package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.earth.AbilityEarthRavine;
import dev.saperate.elementals.elements.earth.AbilityEarthSpikes;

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

@Mixin(value = {AbilityEarthRavine.class, AbilityEarthSpikes.class}, remap = false)
public abstract class EarthRavineSpikesMixin {

    @Unique
    private static final ResourceLocation EARTH_RAVINE_SPIKES_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_ravine/spikes");

    // 9 ticks at 50 ms each gives a 450 ms sleep.
    @Unique
    private static final int DELAY_TICKS = 9;

    @Unique
    private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

    @Unique
    private static Class<?> apiClass = null;
    @Unique
    private static Method playMethod = null;
    @Unique
    private static Method stopMethod = null;
    @Unique
    private static boolean isApiLoaded = false;

    // Load the reflection api on first ability use
    private static void loadApi() {
        // Set only once all three lookups succeed, so a missing PlayerAnimAPI is looked up again
        // on every cast, and the animation calls are skipped while playMethod is null.
        if (isApiLoaded) return;
        try {
            apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
            playMethod = apiClass.getMethod("playPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);
            stopMethod = apiClass.getMethod("stopPlayerAnim", ServerLevel.class, Player.class, ResourceLocation.class);

            isApiLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
    private void onRavineSpikesStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();
        // The replayed onCall below re-enters here; the flag is consumed and the method returns
        // without cancelling, so the real ability runs.
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return;
        }

        loadApi();

        if (playMethod != null) {
            try {
                playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_RAVINE_SPIKES_ANIM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cancel immediate execution to wait for the animation
        ci.cancel();

        Bender finalBender = bender;
        long finalDeltaT = deltaT;
        // Kept as Object because the mixin targets two classes; the instanceof checks below pick
        // which onCall to call.
        Object ability = this;

        new Thread(() -> {
            try {
                Thread.sleep(DELAY_TICKS * 50L);

                DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                    IS_DELAYED_EXECUTION.put(playerId, true);

                    // These direct calls still pass through this injection, which is why the flag
                    // is put first.
                    if (ability instanceof AbilityEarthRavine) {
                        ((AbilityEarthRavine) ability).onCall(finalBender, finalDeltaT);
                    } else if (ability instanceof AbilityEarthSpikes) {
                        ((AbilityEarthSpikes) ability).onCall(finalBender, finalDeltaT);
                    }
                    return null;
                });

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clears the flag if the sleep or the hand-off fails before the replay consumed
                // it.
                IS_DELAYED_EXECUTION.remove(playerId);
            }
        }).start();
    }
}
