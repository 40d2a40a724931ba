/*
 * Adds a windup pose to the AbilityEarth4 ability, but only when the player does not already have
 * the SEISMIC_SENSE effect. In that case the HEAD injection into onCall plays earth_sense through
 * a PlayerAnimAPI found by reflection and cancels the call. A worker thread then re-invokes onCall
 * by reflection on the server thread after 300 ms. A per-player flag set just before that
 * re-invoke lets the injection pass the replay through to the original body.
 */
package dev.lanrorex.bendingposes.poses.earth;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.effects.ElementalsStatusEffects;
import dev.saperate.elementals.elements.earth.AbilityEarth4;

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

@Mixin(value = AbilityEarth4.class, remap = false)
public abstract class EarthSeismicMixin {

    @Unique
    private static final ResourceLocation EARTH_SEISMIC_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "earth_sense");

    /**
     * 6 ticks of 50 ms each, a 300 ms sleep.
     */
    @Unique
    private static final int DELAY_TICKS = 6;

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
        // Becomes true only after every lookup succeeds; on failure the lookups repeat on the next
        // cast, and originalOnCallMethod may already be set while the animation methods stay null.
        if (isApiLoaded) return;
        try {
            originalOnCallMethod = AbilityEarth4.class.getDeclaredMethod("onCall", Bender.class, long.class);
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
    private void onSeismicStart(Bender bender, long deltaT, CallbackInfo ci) {
        if (!(bender.player instanceof ServerPlayer serverPlayer)) return;

        UUID playerId = serverPlayer.getUUID();
        // The replay re-enters this injection; consuming the flag and returning uncancelled lets
        // the original onCall run.
        if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
            IS_DELAYED_EXECUTION.remove(playerId);
            return;
        }

        // When the effect is already active the branch below is skipped and onCall runs
        // immediately, with no pose or delay.
        boolean isActive = serverPlayer.hasEffect(ElementalsStatusEffects.SEISMIC_SENSE.get());

        if (!isActive) {
            loadApi();

            if (playMethod != null) {
                try {
                    playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, EARTH_SEISMIC_ANIM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cancel immediate execution to wait for the windup
            ci.cancel();

            Bender finalBender = bender;
            long finalDeltaT = deltaT;
            // Casting through Object gives the AbilityEarth4 instance this injection runs in.
            AbilityEarth4 ability = (AbilityEarth4) (Object) this;

            new Thread(() -> {
                try {
                    Thread.sleep(DELAY_TICKS * 50L);

                    DelayedAbilityManager.runOnServerThread(serverPlayer, () -> {
                        IS_DELAYED_EXECUTION.put(playerId, true);

                        // If the onCall lookup failed, this field is null and the invoke throws
                        // into the catch below.
                        return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clears the flag even if the replay threw, so no leftover value skips a later
                    // windup.
                    IS_DELAYED_EXECUTION.remove(playerId);
                }
            }).start();
        }
    }
}
