/*
 * Swaps the air scooter animations on the server when a flagged player sneaks. setAbilityActive
 * marks or clears a player in a shared concurrent map, and each server player tick checks that
 * flag together with the shift key. On a match the flag is cleared, the player-animator API is
 * looked up by reflection, air_scooter2 is stopped and air_scooter3 is played. A background thread
 * then waits and hands the stop of air_scooter3 back to the server thread through
 * DelayedAbilityManager.
 */
package dev.lanrorex.bendingposes.handler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "bendingposes")
public class SneakHandler {

	private static final ResourceLocation AIR_SCOOTER_ANIM2 = ResourceLocation
			.fromNamespaceAndPath("bendingposes", "air_scooter2");

	private static final ResourceLocation AIR_SCOOTER_ANIM3 = ResourceLocation
			.fromNamespaceAndPath("bendingposes", "air_scooter3");

	/**
	 * Used as a set: only the presence of a key is checked, and a false flag removes the entry
	 * rather than storing false.
	 */
	private static final Map<UUID, Boolean> ABILITY_ACTIVE = new ConcurrentHashMap<>();

	private static Class<?> apiClass = null;
	private static Method playMethod = null;
	private static Method stopMethod = null;

	private static boolean isApiLoaded = false;

	/**
	 * A failed lookup leaves isApiLoaded false, so the lookup is retried on the next call, and
	 * each method handle is null-checked on its own.
	 */
	private static void loadApi() {
		if (isApiLoaded)
			return;
		try {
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

	public static void setAbilityActive(UUID playerId, boolean active) {
		if (active) {
			ABILITY_ACTIVE.put(playerId, true);
		} else {
			ABILITY_ACTIVE.remove(playerId);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity().level().isClientSide())
			return;

		ServerPlayer player = (ServerPlayer) event.getEntity();
		UUID playerId = player.getUUID();

		if (ABILITY_ACTIVE.containsKey(playerId) && player.isShiftKeyDown()) {
			// Clearing the flag first makes the swap run once per activation, even if shift stays
			// held on later ticks.
			ABILITY_ACTIVE.remove(playerId);

			loadApi();

			// Stop scooter2, play scooter3 for 1.5 seconds
			if (stopMethod != null) {
				try {
					stopMethod.invoke(null, player.serverLevel(), player, AIR_SCOOTER_ANIM2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (playMethod != null) {
				try {
					playMethod.invoke(null, player.serverLevel(), player, AIR_SCOOTER_ANIM3);
					// Remove scooter3 after 1.5 seconds
					new Thread(() -> {
						try {
							// 1500 ms of wall-clock time, about 30 ticks at 20 ticks per second.
							// The stop call is handed back to the server thread.
							Thread.sleep(1500);
							if (stopMethod != null) {
								DelayedAbilityManager.runOnServerThread(player,
										() -> stopMethod.invoke(null, player.serverLevel(), player, AIR_SCOOTER_ANIM3));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
