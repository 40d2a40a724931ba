package dev.lanrorex.bendingposes.poses.air;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.air.AbilityAirBall;
import dev.saperate.elementals.entities.air.AirBallEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for Air Ball
 * - Plays air_ball animation for 0.6s (ability fires after animation)
 * - Spawns cloud particles from right hand during the animation
 * - On left click: plays air_punch and launches the ball after 0.65s
 */
@Mixin(value = AbilityAirBall.class, remap = false)
public abstract class AirBallMixin {

	@Unique
	private static final ResourceLocation AIR_BALL_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_ball");

	@Unique
	private static final ResourceLocation AIR_PUNCH_ANIM = ResourceLocation.fromNamespaceAndPath("bendingposes", "air_punch");

	/**
	 * 12 ticks is 600 ms, which matches the duration and the sleep below.
	 */
	@Unique
	private static final int DELAY_TICKS = 12;

	/**
	 * 13 ticks is 650 ms, which matches the punch sleep below.
	 */
	@Unique
	private static final int PUNCH_DELAY_TICKS = 13; // Wait a tad before firing projectile

	@Unique
	private static final Map<UUID, Boolean> IS_DELAYED_EXECUTION = new ConcurrentHashMap<>();

	@Unique
	private static final Map<UUID, Boolean> PARTICLE_RUNNING = new ConcurrentHashMap<>();

	/**
	 * Holds a ball between the left click and its delayed launch, so onRemove can kill a ball that
	 * was never launched.
	 */
	@Unique
	private static final Map<UUID, AirBallEntity> PENDING_BALLS = new ConcurrentHashMap<>();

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
			originalOnCallMethod = AbilityAirBall.class.getDeclaredMethod("onCall", Bender.class, long.class);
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

	/**
	 * progress runs from 0 to 1. At 0.58 the arm reaches full extension 1.0 and height 0.6, and at
	 * 1.0 it eases back to extension 0.6 and height 0.3.
	 */
	private static Vec3 getRightHandPosition(ServerPlayer player, double progress) {
		Vec3 pos = player.position();
		Vec3 lookVec = player.getLookAngle();

		// Right side vector (perpendicular to look vector)
		Vec3 rightVec = new Vec3(-lookVec.z, 0, lookVec.x);

		// Arm animation - start close to body, reach out fully by 58% of animation
		// Then follow through with slight pull back
		double armExtension;
		double armHeight;
		double armSide;

		if (progress <= 0.58) {
			// Fast thrust phase - arm goes from side to extended
			armExtension = 0.4 + (progress / 0.58) * 0.6;
			armHeight = 0.3 + (progress / 0.58) * 0.3;
			armSide = 0.35 - (progress / 0.58) * 0.1;
		} else {
			// Follow-through phase - slight pull back
			double followProgress = (progress - 0.58) / 0.42;
			armExtension = 1.0 - (followProgress * 0.4);
			armHeight = 0.6 - (followProgress * 0.3);
			armSide = 0.25 - (followProgress * 0.1);
		}

		return pos.add(lookVec.x * armExtension + rightVec.x * armSide,
				player.getEyeHeight() - 0.9 + armHeight,
				lookVec.z * armExtension + rightVec.z * armSide);
	}

	private static void spawnParticles(ServerPlayer player, long elapsed, long duration) {
		ServerLevel level = player.serverLevel();
		// progress is clamped to 1 so a late tick cannot extrapolate the arm past its path. For
		// example, 300 ms of 600 gives 0.5.
		double progress = Math.min(1.0, (double) elapsed / duration);

		Vec3 handPos = getRightHandPosition(player, progress);

		// Spawn one cloud particle at hand position
		level.sendParticles(ParticleTypes.CLOUD, handPos.x, handPos.y, handPos.z,
				1, 0.05, 0.05, 0.05, 0.0);
	}

	@Inject(method = "onCall", at = @At("HEAD"), remap = false, cancellable = true)
	private void onBallStart(Bender bender, long deltaT, CallbackInfo ci) {
		if (bender.player instanceof ServerPlayer serverPlayer) {
			UUID playerId = serverPlayer.getUUID();

			// This is the re-entry from the delayed thread, so the original onCall runs unchanged
			// this once.
			if (IS_DELAYED_EXECUTION.containsKey(playerId) && IS_DELAYED_EXECUTION.get(playerId)) {
				IS_DELAYED_EXECUTION.remove(playerId);
				return;
			}

			loadApi();

			// Play wind-up animation
			if (playMethod != null) {
				try {
					playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_BALL_ANIM);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			ci.cancel();

			PARTICLE_RUNNING.put(playerId, true);

			Bender finalBender = bender;
			long finalDeltaT = deltaT;
			AbilityAirBall ability = (AbilityAirBall) (Object) this;
			ServerPlayer finalPlayer = serverPlayer;

			long startTime = System.currentTimeMillis();
			long duration = 600; // 0.6 seconds = 600ms

			Thread particleThread = new Thread(() -> {
				// The loop emits about 6 particles at 100 ms intervals. It stops early when the
				// flag is removed, the player dies, or the player leaves.
				while (PARTICLE_RUNNING.containsKey(playerId) &&
						PARTICLE_RUNNING.get(playerId) &&
						!finalPlayer.isRemoved() &&
						finalPlayer.isAlive()) {

					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed >= duration)
						break;

					finalPlayer.getServer().execute(() -> spawnParticles(finalPlayer, elapsed, duration));

					try { Thread.sleep(100); } catch (InterruptedException e) { break; }
				}
			});
			particleThread.start();

			new Thread(() -> {
				try {
					// Wait 12 ticks (600ms) for animation to reach release point
					Thread.sleep(600);

					DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
						// Stop particle spawning
						PARTICLE_RUNNING.remove(playerId);

						if (stopMethod != null) {
							stopMethod.invoke(null, finalPlayer.serverLevel(), finalPlayer, AIR_BALL_ANIM);
						}

						// The flag must be set before the reflective call, because that call passes
						// through this same HEAD hook.
						IS_DELAYED_EXECUTION.put(playerId, true);
						return originalOnCallMethod.invoke(ability, finalBender, finalDeltaT);
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The flag is always cleared, so a failed invoke cannot leave the next real
					// call bypassing the wind-up.
					IS_DELAYED_EXECUTION.remove(playerId);
				}
			}).start();
		}
	}

	// Left-click: Launch ball after delay + punch animation
	@Inject(method = "onLeftClick", at = @At("HEAD"), remap = false, cancellable = true)
	private void onBallLeftClick(Bender bender, boolean started, CallbackInfo ci) {
		if (bender.player instanceof ServerPlayer serverPlayer) {
			UUID playerId = serverPlayer.getUUID();

			// Get the ball from ability data
			AirBallEntity ball = (AirBallEntity) bender.abilityData;
			if (ball == null) {
				return;
			}

			// Store ball for delayed launch
			PENDING_BALLS.put(playerId, ball);

			// Clear from ability immediately so ability ends
			bender.abilityData = null;
			bender.setCurrAbility(null);

			loadApi();

			// Play punch animation
			if (playMethod != null) {
				try {
					playMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_PUNCH_ANIM);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Cancel original - we'll launch the ball after delay
			ci.cancel();

			final Bender finalBender = bender;
			final ServerPlayer finalPlayer = serverPlayer;

			new Thread(() -> {
				try {
					// Wait 13 ticks (650ms) for punch to reach release point
					Thread.sleep(650);

					DelayedAbilityManager.runOnServerThread(finalPlayer, () -> {
						// Retrieve and launch the ball
						AirBallEntity storedBall = PENDING_BALLS.remove(playerId);
						// The ball may already be gone, removed by onRemove or despawned, before the
						// punch finishes.
						if (storedBall != null && !storedBall.isRemoved()) {
							PlayerData plrData = PlayerData.get(finalPlayer);

							// Speed goes up with upgrades: 0.75 by default, 1.25 with airBallSpeedI,
							// and 1.75 with airBallSpeedII, which takes precedence.
							float speed = 0.75f; // Default
							if (plrData.canUseUpgrade("airBallSpeedII"))
								speed = 1.75f;
							else if (plrData.canUseUpgrade("airBallSpeedI"))
								speed = 1.25f;

							// Release projectile
							storedBall.setControlled(false);
							storedBall.setDeltaMovement(finalPlayer, finalPlayer.getXRot(), finalPlayer.getYRot(), 0.0F, speed, 0.0F);

							// Only a bender still holding this ball lets go of it; an ability started
							// since the punch is left alone.
							if (finalBender.abilityData == storedBall) {
								finalBender.abilityData = null;
								finalBender.setCurrAbility(null);
							}
						}
						return null;
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
	}

	@Inject(method = "onRemove", at = @At("HEAD"), remap = false)
	private void onBallStop(Bender bender, CallbackInfo ci) {
		if (bender.player instanceof ServerPlayer serverPlayer) {
			UUID playerId = serverPlayer.getUUID();
			IS_DELAYED_EXECUTION.remove(playerId);
			PARTICLE_RUNNING.remove(playerId);

			// Clean up pending ball if the ability is removed mid-punch
			AirBallEntity pending = PENDING_BALLS.remove(playerId);
			if (pending != null && !pending.isRemoved()) {
				pending.kill();
			}

			loadApi();

			// Stop wind-up animation if still playing
			if (stopMethod != null) {
				try {
					stopMethod.invoke(null, serverPlayer.serverLevel(), serverPlayer, AIR_BALL_ANIM);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
