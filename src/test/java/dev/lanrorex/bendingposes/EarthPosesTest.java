/*
 * Checks through console commands that earth abilities play their pose and run their body after a
 * fixed delay. It also checks how release poses and outcomes change with upgrades, stance, pitch,
 * the target, block type and chi. Each test uses a fresh Game. LOOK_DOWN puts ground within reach
 * where an ability needs something to bend, and before proves print order between two awaited
 * lines.
 */
package dev.lanrorex.bendingposes;

import static dev.lanrorex.bendingposes.Game.assertDelay;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.saperate.elementals.effects.ElementalsStatusEffects;
import dev.saperate.elementals.entities.earth.EarthBlockEntity;

import host.Output.Line;

import org.junit.jupiter.api.Test;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

class EarthPosesTest {

    /** Looking down at the ground ahead, within reach. */
    private static final String LOOK_DOWN = "look 45";

    /**
     * Both lines come from await, so both are in lines(). Comparing indexes orders them by print
     * position, which also separates lines printed in the same millisecond.
     */
    private static boolean before(Game game, Line first, Line second) {
        return game.lines().indexOf(first) < game.lines().indexOf(second);
    }

    @Test
    void blockPickupLiftsAfterItsPoseAndThrowsAfterTheShot() throws Exception {
        try (Game game = new Game()) {
            game.run(LOOK_DOWN, "use AbilityEarthBlockPickup");
            Line play = game.await(game.anim("play", "earth_pickup"));
            assertDelay(550, play, game.await(game.body("AbilityEarthBlockPickup.onCall: picked up")));

            // The left click clears abilityData at once, before the throw body prints 400 ms after
            // earth_shoot.
            game.run("left");
            assertNull(game.bender.abilityData);
            Line shoot = game.await(game.anim("play", "earth_shoot"));
            assertDelay(400, shoot, game.await(game.body("AbilityEarthBlockPickup.onLeftClick: threw EarthBlockEntity")));
        }
    }

    @Test
    void aSneakingReleaseWithShrapnelShootsAndReplaysTheReleaseEvenAfterStandingUp() throws Exception {
        try (Game game = new Game()) {
            game.unlock("earthBlockShrapnel");
            game.run(LOOK_DOWN, "use AbilityEarthBlockPickup");
            game.await(game.body("AbilityEarthBlockPickup.onCall: picked up"));
            // When sneaking with shrapnel, the release plays earth_shoot first and holds back the
            // onRightClick body. Standing up before it runs does not cancel it, and no
            // earth_dismiss follows.
            game.run("sneak", "right release");
            Line shoot = game.await(game.anim("play", "earth_shoot"));
            assertFalse(game.printed(game.body("AbilityEarthBlockPickup.onRightClick")));
            game.run("stand");
            assertDelay(400, shoot, game.await(game.body("AbilityEarthBlockPickup.onRightClick: EarthBlockEntity")));
            game.assertNotPrintedWithin(200, game.anim("play", "earth_dismiss"));
        }
    }

    @Test
    void aReleaseWithoutSneakingAndShrapnelDismissesAtOnce() throws Exception {
        // Each case lacks one of the two conditions: sneaking without shrapnel, or standing with
        // it. Both dismiss at once with one put-down line and no shot.
        for (String stance : new String[]{"sneak", "stand"}) {
            try (Game game = new Game()) {
                if (stance.equals("stand")) game.unlock("earthBlockShrapnel");
                game.run(LOOK_DOWN, "use AbilityEarthBlockPickup");
                game.await(game.body("AbilityEarthBlockPickup.onCall: picked up"));
                game.run(stance, "right release");
                assertEquals(1, game.count(game.anim("play", "earth_dismiss")));
                assertEquals(1, game.count("put down"));
                assertFalse(game.printed(game.anim("play", "earth_shoot")));
            }
        }
    }

    @Test
    void chunkPickupLiftsAfterItsPoseAndThrowsTheChunksAfterTheShot() throws Exception {
        try (Game game = new Game()) {
            game.run(LOOK_DOWN, "use AbilityEarthChunkPickup");
            Line play = game.await(game.anim("play", "earth_pickup"));
            assertDelay(550, play, game.await(game.body("AbilityEarthChunkPickup.onCall: picked up")));

            game.run("left");
            Line shoot = game.await(game.anim("play", "earth_shoot"));
            assertDelay(400, shoot, game.await(game.body("AbilityEarthChunkPickup.onLeftClick: threw")));
            // The throw leaves abilityData null.
            assertNull(game.bender.abilityData);
        }
    }

    /** Looking straight ahead there is no ground within reach, so canBend gives nothing. */
    @Test
    void chunkPickupAndPillarRunAtOnceWhenNothingCanBeBent() throws Exception {
        for (String ability : new String[]{"AbilityEarthChunkPickup", "AbilityEarthPillar"}) {
            try (Game game = new Game()) {
                game.run("use " + ability);
                // The body prints at once and no anim line appears at all.
                assertEquals(1, game.count(game.body(ability + ".onCall: nothing")));
                assertFalse(game.printed(" anim "));
            }
        }
    }

    @Test
    void earthJumpWindsUpUnderSlownessByThePitch() throws Exception {
        // Each row holds pitch, pose and wind-up ticks. Pitch -30 gives earth_jump over 13 ticks,
        // and pitch -29 gives earth_jump2 over 23 ticks.
        for (String[] jump : new String[][]{{"-30", "earth_jump", "13"}, {"-29", "earth_jump2", "23"}}) {
            try (Game game = new Game()) {
                game.run("look " + jump[0], "use AbilityEarthJump");
                int ticks = Integer.parseInt(jump[2]);
                // Slowness at amplifier 254 lasts two ticks longer than the wind-up: 15 ticks for
                // the first row and 25 for the second.
                assertEquals(1, game.count(game.player + " gains minecraft:slowness (amplifier 254, " + (ticks + 2) + " ticks)"));
                Line play = game.await(game.anim("play", jump[1]));
                Line body = game.await(game.body("AbilityEarthJump.onCall"));
                // One tick is 50 ms, so the body follows by 650 or 1150 ms.
                assertDelay(ticks * 50L, play, body);
                // Slowness must be removed before the body runs and must be gone afterwards.
                assertTrue(before(game, game.await(game.player + " loses minecraft:slowness"), body));
                assertFalse(game.player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
            }
        }
    }

    @Test
    void earthPillarRisesAfterItsPoseThenEnds() throws Exception {
        try (Game game = new Game()) {
            game.run(LOOK_DOWN, "use AbilityEarthPillar");
            Line play = game.await(game.anim("play", "earth_pillar"));
            Line body = game.await(game.body("AbilityEarthPillar.onCall: a pillar of stone"));
            assertDelay(850, play, body);
            // The pose stops about 500 ms after the body, then earth_pillar3 plays.
            Line stop = game.await(game.anim("stop", "earth_pillar"));
            assertDelay(500, body, stop);
            assertTrue(before(game, stop, game.await(game.anim("play", "earth_pillar3"))));
        }
    }

    @Test
    void ravineAndSpikesEachRunAfterTheirPose() throws Exception {
        for (String ability : new String[]{"AbilityEarthRavine", "AbilityEarthSpikes"}) {
            try (Game game = new Game()) {
                game.run("use " + ability);
                // Both abilities share the earth_ravine/spikes pose and a 450 ms wind-up.
                Line play = game.await(game.anim("play", "earth_ravine/spikes"));
                assertDelay(450, play, game.await(game.body(ability + ".onCall")));
            }
        }
    }

    @Test
    void seismicSenseWindsUpOnlyWhenTheEffectIsAbsent() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityEarth4");
            Line play = game.await(game.anim("play", "earth_sense"));
            assertFalse(game.printed(game.body("AbilityEarth4.onCall")));
            assertDelay(300, play, game.await(game.body("AbilityEarth4.onCall: seismic sense on")));
            assertTrue(game.player.hasEffect(ElementalsStatusEffects.SEISMIC_SENSE.get()));

            // A second use turns the sense off at once without replaying earth_sense.
            game.run("use AbilityEarth4");
            assertEquals(1, game.count(game.body("AbilityEarth4.onCall: seismic sense off")));
            assertEquals(1, game.count(game.anim("play", "earth_sense")));
        }
    }

    @Test
    void earthTrapRaisesABlockUnderTheVictimThenHoldsUntilRemoved() throws Exception {
        try (Game game = new Game()) {
            // With a victim at 5, the block spawns about 830 ms after the pose: stone, shape 2, at
            // (0, 0, 5). Then 5 chi are spent from 100, leaving 95.
            game.run("target 5", "use AbilityEarthTrap");
            Line play = game.await(game.anim("play", "earth_pillar"));
            Line block = game.await("spawned EarthBlockEntity");
            assertDelay(830, play, block);
            assertTrue(block.text().endsWith("[stone, shape 2] at (0.00, 0.00, 5.00)"), block.text());
            game.await(game.player + " spends 5.0 chi, 95.0 left");
            Line loop = game.await(game.anim("play", "earth_pillar2"));
            // The loop pose starts about 90 ms after the block and only after earth_pillar stops.
            assertDelay(90, block, loop);
            assertTrue(before(game, game.await(game.anim("stop", "earth_pillar")), loop));
            // abilityData holds the victim first and the block second.
            Object[] data = (Object[]) game.bender.abilityData;
            assertTrue(data[0] instanceof LivingEntity);
            assertTrue(data[1] instanceof EarthBlockEntity);

            // Removing stops the loop before earth_pillar3 plays, and the block is discarded.
            game.run("remove");
            assertTrue(before(game, game.await(game.anim("stop", "earth_pillar2")), game.await(game.anim("play", "earth_pillar3"))));
            game.await("discarded EarthBlockEntity");
        }
    }

    @Test
    void earthTrapAimAssistFindsATargetBesideTheRay() throws Exception {
        try (Game game = new Game()) {
            // An entity at x 2, z 15, beside the straight-ahead line and with no target command
            // given, must still be chosen, and the block spawns under it.
            LivingEntity aside = new LivingEntity(game.host.level);
            aside.setPos(2, 0, 15);
            game.host.level.addFreshEntity(aside);
            game.run("use AbilityEarthTrap");
            assertTrue(game.await("spawned EarthBlockEntity").text().endsWith("at (2.00, 0.00, 15.00)"));
            game.await(game.anim("play", "earth_pillar2"));
            assertEquals(aside, ((Object[]) game.bender.abilityData)[0]);
            game.run("remove");
        }
    }

    @Test
    void earthTrapWithoutATargetRunsAtOnce() throws Exception {
        try (Game game = new Game()) {
            // With the target set to 25 the trap finds no one, so the body prints at once,
            // currAbility ends null and no pose plays.
            game.run("target 25", "use AbilityEarthTrap");
            assertEquals(1, game.count(game.body("AbilityEarthTrap.onCall: no target")));
            assertNull(game.bender.currAbility);
            assertFalse(game.printed(" anim "));
        }
    }

    @Test
    void earthTrapEndsOnUnbendableGroundOrTooLittleChi() throws Exception {
        // Glass with full chi, or stone with only 3 chi (less than the 5 a trap spends), ends the
        // trap after the wind-up pose. Every spawned block must be discarded, and the loop pose
        // must not start.
        for (String[] setting : new String[][]{{"block glass", "chi 100"}, {"block stone", "chi 3"}}) {
            try (Game game = new Game()) {
                game.run(setting[0], setting[1], "target 5", "use AbilityEarthTrap");
                game.await(game.anim("play", "earth_pillar"));
                game.await(game.anim("stop", "earth_pillar"));
                assertNull(game.bender.currAbility);
                assertNull(game.bender.abilityData);
                assertEquals(game.count("spawned EarthBlockEntity"), game.count("discarded EarthBlockEntity"));
                game.assertNotPrintedWithin(200, game.anim("play", "earth_pillar2"));
            }
        }
    }

    @Test
    void removingTheEarthTrapDuringItsWindUpStopsIt() throws Exception {
        try (Game game = new Game()) {
            // The remove lands 300 ms into the 830 ms wind-up, so no block spawns and no
            // earth_pillar3 plays.
            game.run("target 5", "use AbilityEarthTrap", "wait 300", "remove");
            game.await(game.anim("stop", "earth_pillar"));
            game.assertNotPrintedWithin(800, "spawned EarthBlockEntity");
            assertFalse(game.printed(game.anim("play", "earth_pillar3")));
        }
    }

    @Test
    void earthWallRisesAfterItsPoseAndItsReleasePoseFollowsTheUpgrades() throws Exception {
        // Each row holds an upgrade and a release pose. No upgrade gives earth_dismiss,
        // earthWallDurationI gives earth_stay, and earthWallAutoTimer gives no release pose, so
        // the wall pose stays the only anim line.
        for (String[] wall : new String[][]{{"", "earth_dismiss"}, {"earthWallDurationI", "earth_stay"}, {"earthWallAutoTimer", ""}}) {
            try (Game game = new Game()) {
                if (!wall[0].isEmpty()) game.unlock(wall[0]);
                game.run("use AbilityEarthWall");
                Line play = game.await(game.anim("play", "earth_wall"));
                assertDelay(600, play, game.await(game.body("AbilityEarthWall.onCall: a wall rises")));
                game.run("right release");
                assertEquals(1, game.count(game.body("AbilityEarthWall.onRightClick: the wall drops")));
                if (wall[1].isEmpty()) {
                    game.run("wait 300");
                    assertEquals(1, game.count(" anim "));
                } else {
                    // The release pose lasts about 1000 ms.
                    Line pose = game.await(game.anim("play", wall[1]));
                    assertDelay(1000, pose, game.await(game.anim("stop", wall[1])));
                }
            }
        }
    }
}
