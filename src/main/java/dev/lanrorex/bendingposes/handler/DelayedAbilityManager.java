package dev.lanrorex.bendingposes.handler;

import dev.saperate.elementals.data.Bender;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Manages delayed ability execution with tick-based timing.
 */
@EventBusSubscriber(modid = "bendingposes")
public class DelayedAbilityManager {
	
	/**
	 * One pending ability per player UUID; a concurrent map so scheduling from other threads does
	 * not break the tick loop's iteration.
	 */
	private static final Map<UUID, DelayedAbility> DELAYED_ABILITIES = new ConcurrentHashMap<>();

	/**
	 * Represents a delayed ability execution
	 */
	private static class DelayedAbility {
		final Bender bender;
		final long deltaT;
		final AbilityExecutor executor;
		int ticksRemaining;
		
		/**
		 * delayTicks counts server ticks; the ability runs on the first tick where the remaining
		 * count reaches zero or below.
		 */
		DelayedAbility(Bender bender, long deltaT, AbilityExecutor executor, int delayTicks) {
			this.bender = bender;
			this.deltaT = deltaT;
			this.executor = executor;
			this.ticksRemaining = delayTicks;
		}
		
		/**
		 * Tick down the delay
		 * @return true if the ability should now execute
		 */
		boolean tick() {
			// A delay of 0 or 1 still waits for one tick, because the count is decremented before
			// it is checked.
			ticksRemaining--;
			return ticksRemaining <= 0;
		}
	}
	
	/**
	 * Functional interface for ability execution
	 */
	public interface AbilityExecutor {
		void execute(Bender bender, long deltaT);
	}
	
	/**
	 * Schedule an ability to execute after a delay (in ticks)
	 */
	public static void scheduleAbility(Bender bender, long deltaT, AbilityExecutor executor, int delayTicks) {
		// Without a player there is no UUID to key on, so the request is dropped silently.
		if (bender == null || bender.player == null) return;
		
		// Scheduling again for the same player replaces the earlier pending ability, and the
		// earlier one never runs.
		UUID playerId = bender.player.getUUID();
		
		// Cancel any existing delayed ability for this player
		cancelAbility(playerId);
		
		// Schedule new ability
		DELAYED_ABILITIES.put(playerId, new DelayedAbility(bender, deltaT, executor, delayTicks));
	}
	
	/**
	 * Cancel a delayed ability for a player
	 */
	public static void cancelAbility(UUID playerId) {
		DELAYED_ABILITIES.remove(playerId);
	}
	
	/**
	 * Runs the task on the player's server thread and waits for its result, so a wind-up thread
	 * leaves the ability's own code, the animations and the world to the server.
	 */
	public static <T> T runOnServerThread(Player player, Callable<T> task) throws Exception {
		FutureTask<T> run = new FutureTask<>(task);
		player.getServer().execute(run);
		return run.get();
	}
	
	/**
	 * Server tick event handler - executes delayed abilities
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Removal goes through the iterator, so entries can be dropped during the loop.
		Iterator<Map.Entry<UUID, DelayedAbility>> iterator = DELAYED_ABILITIES.entrySet().iterator();
		
		while (iterator.hasNext()) {
			Map.Entry<UUID, DelayedAbility> entry = iterator.next();
			DelayedAbility delayed = entry.getValue();
			
			// Check if player is still valid
			if (delayed.bender == null || delayed.bender.player == null || !delayed.bender.player.isAlive()) {
				iterator.remove();
				continue;
			}
			
			// Tick down
			if (delayed.tick()) {
				// Execute the ability
				delayed.executor.execute(delayed.bender, delayed.deltaT);
				// The entry is removed after the executor returns, so anything the executor
				// schedules for the same player gets overwritten here.
				iterator.remove();
			}
		}
	}
}
