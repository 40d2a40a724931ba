package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.air.AbilityAir4;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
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
 * Mixin for Air Spirit Projection
 * - Plays air_ap animation for 0.75s
 * - Transitions to air_ap2 (loop starts AFTER air_ap ends)
 * - On exit: stops air_ap2, plays air_ap3
 */
@Mixin(value = AbilityAir4.class, remap = false)
public abstract class AirAPMixin {

	@Unique
	private static final ResourceLocation AIR_AP_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_ap");

	@Unique
	private static final ResourceLocation AIR_AP_LOOP_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_ap2");

	@Unique
	private static final ResourceLocation AIR_AP_END_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_ap3");

	/**
	 * 15 ticks is 750 ms at 20 ticks per second, which matches the sleep below.
	 */
	@Unique
	private static final int DELAY_TICKS = 15;

	@Unique
	private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

	@Unique
	private static final Set<UUID> IS_WINDING_UP = ConcurrentHashMap.newKeySet();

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
		if (isApiLoaded)
			return;
		try {
			// The handle to the original onCall is needed so it can be invoked later, at the
			// end of the wind-up. The call still passes through the injected HEAD hook.
			originalOnCallMethod = AbilityAir4.class.getDeclaredMethod("onCall", Bender.class, long.class);
			originalOnCallMethod.setAccessible(true);
			apiClass = Class.forName("com.zigythebird.playeranimatorapi.API.PlayerAnimAPI");
			playMethod = apiClass.getMethod("playPlayerAnim",
					ServerLevel.class, Player.class, ResourceLocation.class);
			stopMethod = apiClass.getMethod("stopPlayerAnim",
					ServerLevel.class, Player.class, ResourceLocation.class);
			isApiLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Inject(method = "onTick", at = @At("HEAD"), remap = false, cancellable = true)
	private void onAPTick(Bender bender, CallbackInfo ci) {
		if (bender.player instanceof ServerPlayer serverPlayer) {
			UUID playerId = serverPlayer.getUUID();

			// Block original onTick during wind-up period
			if (IS_WINDING_UP.contains(playerId)) {
				ci.cancel();
				return;
			}

			// Skip the original onTick when there is no ability data
			if (bender.abilityData == null) {
				ci.cancel();
			}
		}
	}

	@Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
	private void onAPStart(Bender bender, long deltaT, CallbackInfo ci) {
		if (bender.player instanceof ServerPlayer serverPlayer) {
			PlayerData plrData = PlayerData.get(serverPlayer);

			// Without the upgrade the original onCall runs at once, with no animation and no
			// delay.
			if (!plrData.canUseUpgrade("airSpiritProjection")) {
				return;
			}

			UUID playerId = serverPlayer.getUUID();

			// Check if this is delayed execution
			if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
				IS_DELAYED_EXECUTION.remove(playerId);
				return; // Let original execute normally
			}

			loadApi();

			// Start wind-up animation
			if (playMethod != null) {
				try {
					playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_AP_ANIM);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Cancel original - we'll call it later after animation
			ci.cancel();
			IS_WINDING_UP.add(playerId);

			Bender finalBender = bender;
			long finalDeltaT = deltaT;
			// The cast through Object is needed because the mixin class is not itself a subtype of
			// AbilityAir4.
			AbilityAir4 ability = (AbilityAir4) (Object) this;
			ServerPlayer finalPlayer = serverPlayer;

			new Thread(() -> {
				try {
					// Wait for animation to finish (750ms)
					Thread.sleep(750);

					DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
						// Stop air_ap, play air_ap2 loop
						if (stopMethod != null) {
							stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_AP_ANIM);
						}
						// A wind-up that onRemove ended is not carried on.
						if (!IS_WINDING_UP.contains(playerId)) {
							return null;
						}
						if (playMethod != null) {
							playMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_AP_LOOP_ANIM);
						}

						// Wind-up is cleared before the flag is set, so the re-invoked onCall and the
						// ticks after it run normally.
						IS_WINDING_UP.remove(playerId);
						IS_DELAYED_EXECUTION.put(playerId, true);

						// Call the original onCall now that animation is done
						return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Both markers are always cleared, even when the reflective call fails, so a
					// player is not left stuck blocked.
					IS_WINDING_UP.remove(playerId);
					IS_DELAYED_EXECUTION.remove(playerId);
				}
			}).start();
		}
	}

	@Inject(method = "onRemove", at = @At("HEAD"), remap = false)
	private void onAPStop(Bender bender, CallbackInfo ci) {
		if (bender.player instanceof ServerPlayer serverPlayer) {
			UUID playerId = serverPlayer.getUUID();
			// Clearing the markers here keeps a wind-up that is still in flight from blocking
			// ticks, and its thread then finds the wind-up gone and does not call onCall.
			IS_DELAYED_EXECUTION.remove(playerId);
			IS_WINDING_UP.remove(playerId);

			loadApi();

			// Stop air_ap2 loop animation
			if (stopMethod != null) {
				try {
					stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_AP_LOOP_ANIM);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Play air_ap3 end animation
			if (playMethod != null) {
				try {
					playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_AP_END_ANIM);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
