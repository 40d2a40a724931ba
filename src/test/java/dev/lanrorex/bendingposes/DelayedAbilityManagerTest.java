/*
 * Drives DelayedAbilityManager through server tick events. Each direct test closes the Game's host
 * first, so only the ServerTickEvent.Post events posted by tick reach the manager. Each executor
 * from record appends name, player and deltaT to runs, and the tests compare that list. The last
 * test goes through the console commands instead.
 */
package dev.lanrorex.bendingposes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;

import org.junit.jupiter.api.Test;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

class DelayedAbilityManagerTest {
    private final List<String> runs = new ArrayList<>();

    /** The host's own ticks are stopped, so each tick here is one posted on the game bus the host built. */
    private static void tick(Game game, int times) {
        for (int i = 0; i < times; i++) {
            game.host.gameBus.post(new ServerTickEvent.Post());
        }
    }

    private DelayedAbilityManager.AbilityExecutor record(String name) {
        return (bender, deltaT) -> runs.add(name + " " + bender.player + " " + deltaT);
    }

    @Test
    void runsTheExecutorOnTheNthServerTick() throws Exception {
        try (Game game = new Game()) {
            game.close();
            // deltaT 7 reaches the executor unchanged. Nothing runs after two ticks, the third
            // tick runs it, and three more ticks do not repeat it.
            DelayedAbilityManager.scheduleAbility(game.bender, 7, record("jump"), 3);
            tick(game, 2);
            assertEquals(List.of(), runs);
            tick(game, 1);
            assertEquals(List.of("jump " + game.player + " 7"), runs);
            tick(game, 3);
            assertEquals(1, runs.size());
        }
    }

    @Test
    void aNewScheduleReplacesTheOldAndCancelDropsIt() throws Exception {
        try (Game game = new Game()) {
            game.close();
            DelayedAbilityManager.scheduleAbility(game.bender, 0, record("first"), 2);
            // A second schedule for the same bender replaces the first, so only "second" runs.
            DelayedAbilityManager.scheduleAbility(game.bender, 0, record("second"), 2);
            tick(game, 2);
            assertEquals(List.of("second " + game.player + " 0"), runs);

            DelayedAbilityManager.scheduleAbility(game.bender, 0, record("cancelled"), 1);
            // Cancelling by the player's UUID drops the pending entry.
            DelayedAbilityManager.cancelAbility(game.player.getUUID());
            tick(game, 2);
            assertEquals(1, runs.size());
        }
    }

    @Test
    void dropsADeadPlayersEntryAndIgnoresABenderWithoutPlayer() throws Exception {
        try (Game game = new Game()) {
            game.close();
            // The bender with a null player never runs, and killing the player drops its entry
            // before the second tick.
            DelayedAbilityManager.scheduleAbility(new Bender(null), 0, record("nobody"), 1);
            DelayedAbilityManager.scheduleAbility(game.bender, 0, record("dead"), 2);
            game.player.kill();
            tick(game, 3);
            assertEquals(List.of(), runs);
        }
    }

    @Test
    void theConsoleSchedulesAndCancels() throws Exception {
        try (Game game = new Game()) {
            // The cancel drops the ravine, so only the tornado pose plays.
            game.run("schedule AbilityEarthRavine 2", "cancel", "schedule AbilityAirTornado 4");
            game.await(game.anim("play", "air_tornado"));
            game.assertNotPrintedWithin(300, game.anim("play", "earth_ravine/spikes"));
        }
    }
}
