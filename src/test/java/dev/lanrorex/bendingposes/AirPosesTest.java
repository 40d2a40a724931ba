/*
 * Checks that air abilities play their pose animation first and run the ability body only after a
 * fixed wind-up. It also checks which follow-up poses, launch speeds and particles appear, driving
 * the ability with console commands sent to a host that has a fresh player for each Game. Each
 * test opens a Game in try-with-resources, sends commands with run, and waits on printed lines
 * with await or awaitNth. It compares their timestamps with assertDelay, which accepts a gap from
 * 20 ms short to 400 ms over. Order between two lines is proved by their indexes in game.lines(),
 * which holds only what was printed since that Game began. Closing the Game also asserts that the
 * player's lines and the particle lines came from the server thread.
 */
package dev.lanrorex.bendingposes;

import static dev.lanrorex.bendingposes.Game.assertDelay;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dev.saperate.elementals.elements.air.AbilityAir4;
import dev.saperate.elementals.entities.air.AirBulletEntity;

import host.Output.Line;

import org.junit.jupiter.api.Test;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel.Particles;
import net.minecraft.world.phys.Vec3;

class AirPosesTest {

    /**
     * Tests compare this list's size before and after a wait to tell whether particle sending has
     * stopped.
     */
    private static List<Particles> particles(Game game) {
        return game.host.level.sentParticles();
    }

    /**
     * True only when no coordinate is NaN or infinite; it is checked before distance assertions so
     * that a bad point fails with a message naming that point.
     */
    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    @Test
    void scooterSneakSwitchesPosesOncePerActivation() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirScooter");
            game.await(game.anim("play", "air_scooter2"));
            // The index comparison proves that air_scooter2 stops before air_scooter3 starts, not
            // just that both were printed.
            game.run("sneak");
            Line stop2 = game.await(game.anim("stop", "air_scooter2"));
            Line play3 = game.await(game.anim("play", "air_scooter3"));
            assertTrue(game.lines().indexOf(stop2) < game.lines().indexOf(play3));
            assertDelay(1500, play3, game.await(game.anim("stop", "air_scooter3")));

            // A second stand-then-sneak in the same activation must not replay air_scooter3, so
            // its count stays 1.
            game.run("stand", "sneak", "wait 200");
            assertEquals(1, game.count(game.anim("play", "air_scooter3")));

            // Using the scooter again yields a second air_scooter3 play, so the once-only limit
            // does not outlast this activation.
            game.run("use AbilityAirScooter");
            game.awaitNth(game.anim("play", "air_scooter3"), 2);
        }
    }

    @Test
    void spiritProjectionWindsUpOnlyWithItsUpgrade() throws Exception {
        try (Game game = new Game()) {
            // Without the airSpiritProjection upgrade the body prints at once and air_ap never
            // plays.
            game.run("use AbilityAir4");
            assertEquals(1, game.count(game.body("AbilityAir4.onCall")));
            assertFalse(game.printed(game.anim("play", "air_ap")));
        }
        try (Game game = new Game()) {
            // Kept so its tick counter can be read: the counter must stay 0 through the wind-up
            // and grow only after the body runs.
            AbilityAir4 ability = (AbilityAir4) game.host.ability("AbilityAir4");
            game.unlock("airSpiritProjection");
            // Stale abilityData left before the use; the wind-up must still start and the ability
            // must still tick.
            game.bender.abilityData = "left from an earlier projection";
            game.run("use AbilityAir4");
            Line play = game.await(game.anim("play", "air_ap"));
            // The check comes 500 ms into the 750 ms wind-up, so the ability has not ticked yet.
            game.run("wait 500");
            assertEquals(0, ability.ticks());
            Line body = game.await(game.body("AbilityAir4.onCall"));
            assertDelay(750, play, body);
            // air_ap2 must already be printed when the body runs.
            assertTrue(game.lines().indexOf(game.await(game.anim("play", "air_ap2"))) < game.lines().indexOf(body));
            game.run("wait 200");
            assertTrue(ability.ticks() > 0);

            // Removing the ability stops air_ap2 before air_ap3 plays.
            game.run("remove");
            Line stop2 = game.await(game.anim("stop", "air_ap2"));
            assertTrue(game.lines().indexOf(stop2) < game.lines().indexOf(game.await(game.anim("play", "air_ap3"))));
        }
    }

    @Test
    void airBallWindsUpAtTheHandThenLaunchesAfterThePunch() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirBall");
            Line play = game.await(game.anim("play", "air_ball"));
            Line body = game.await(game.body("AbilityAirBall.onCall"));
            assertDelay(600, play, body);
            // The wind-up sends at least three clouds, and each one lies at negative x and at z
            // above 0.3.
            List<Particles> hand = particles(game);
            assertTrue(hand.size() >= 3);
            for (Particles cloud : hand) {
                assertEquals(ParticleTypes.CLOUD, cloud.type());
                assertTrue(cloud.position().x < 0 && cloud.position().z > 0.3, "right of and ahead of the player: " + cloud);
            }

            // The left click plays air_punch and clears currAbility at once, so another ability
            // can be used while the launch is pending.
            game.run("left");
            Line punch = game.await(game.anim("play", "air_punch"));
            assertNull(game.bender.currAbility);
            // The tornado use must not cancel the pending ball: the ball still launches at speed
            // 0.75 about 650 ms after the punch, and 100 ms later the tornado is the current
            // ability.
            game.run("use AbilityAirTornado");
            assertDelay(650, punch, game.await("launched by " + game.player + " at speed 0.75"));
            game.run("wait 100");
            assertEquals(game.host.ability("AbilityAirTornado"), game.bender.currAbility);
        }
    }

    @Test
    void airBallSpeedFollowsTheUpgrades() throws Exception {
        // Each entry pairs the unlocked upgrades with the expected speed: airBallSpeedI alone
        // gives 1.25, and adding airBallSpeedII gives 1.75. The order of Map.of entries is
        // unspecified, which does not matter because each entry gets its own Game.
        for (Map.Entry<List<String>, String> speed : Map.of(
                List.of("airBallSpeedI"), "1.25", List.of("airBallSpeedII", "airBallSpeedI"), "1.75").entrySet()) {
            try (Game game = new Game()) {
                speed.getKey().forEach(game::unlock);
                game.run("use AbilityAirBall");
                game.await(game.body("AbilityAirBall.onCall"));
                game.run("left");
                game.await("launched by " + game.player + " at speed " + speed.getValue());
            }
        }
    }

    @Test
    void removingTheAirBallBeforeItsLaunchKillsIt() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirBall");
            game.await(game.body("AbilityAirBall.onCall"));
            // The remove follows the left click before the launch can happen, so the ball is
            // killed. No launch line may appear within 900 ms, which is longer than the 650 ms
            // punch-to-launch gap seen above.
            game.run("left", "remove");
            game.await("killed AirBallEntity");
            game.assertNotPrintedWithin(900, "launched by");
        }
    }

    @Test
    void airBulletsWindUpAtTheChestThenSwipesAlternate() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirBullets");
            Line play = game.await(game.anim("play", "air_bullets"));
            assertDelay(850, play, game.await(game.body("AbilityAirBullets.onCall")));
            assertFalse(particles(game).isEmpty());
            // Every wind-up particle must lie between heights 1 and 1.4.
            assertTrue(particles(game).stream().allMatch(p -> p.position().y > 1 && p.position().y < 1.4));

            // Left, release, left, left must give the swipes right, left, right (two right and one
            // left) and three shots, which leaves abilityData as an empty array.
            game.run("left", "left release", "left", "left");
            assertEquals(2, game.count(game.anim("play", "air_swipe_r")));
            assertEquals(1, game.count(game.anim("play", "air_swipe_l")));
            assertEquals(3, game.count("AbilityAirBullets.onLeftClick: fired"));
            assertEquals(0, ((Object[]) game.bender.abilityData).length);

            // With no bullets left, a click plays no fourth swipe. The two variants of the
            // nothing-fired line must now total exactly two.
            game.run("left");
            assertEquals(3, game.count(game.anim("play", "air_swipe_")));
            assertEquals(2, game.count("AbilityAirBullets.onLeftClick(true): nothing fired") + game.count("(false): nothing fired"));

            // Refilling abilityData with a single bullet lets the next click swipe right, which
            // raises the right-swipe count to three.
            game.bender.abilityData = new AirBulletEntity[]{new AirBulletEntity(game.host.level)};
            game.run("left");
            assertEquals(3, game.count(game.anim("play", "air_swipe_r")));
        }
    }

    @Test
    void airGustOnTheGroundPushesAfterItsWindUpAndTheHoldPoseFollowsTheStance() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirGust", "right");
            Line play = game.await(game.anim("play", "air_gust"));
            assertDelay(850, play, game.await(game.body("AbilityAirGust.onRightClick(true)")));
            game.await(game.anim("play", "air_gust2"));

            // Going airborne during the hold swaps air_gust2 for air_gust_ag4.
            game.run("air");
            game.await(game.anim("stop", "air_gust2"));
            game.await(game.anim("play", "air_gust_ag4"));
            // The velocity is set on the server thread, so the test polls for up to 3 s until z
            // reaches 1.5. It then requires exactly 1.5 forward and no sideways motion.
            long deadline = System.currentTimeMillis() + 3000;
            while (game.player.getDeltaMovement().z < 1.5 && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertEquals(1.5, game.player.getDeltaMovement().z, 1e-9);
            assertEquals(0, game.player.getDeltaMovement().x, 1e-9);
            assertTrue(particles(game).stream().anyMatch(p -> p.type() == ParticleTypes.CLOUD && p.count() == 3));

            // Releasing must stop the hold pose before air_gust3 plays.
            game.run("right release");
            Line stop = game.await(game.anim("stop", "air_gust_ag4"));
            assertTrue(game.lines().indexOf(stop) < game.lines().indexOf(game.await(game.anim("play", "air_gust3"))));
        }
    }

    @Test
    void airGustInTheAirPicksItsWindUpByThePitch() throws Exception {
        // Each row holds pitch, wind-up pose, delay in ms and hold pose. At pitch 45, air_gust_ag
        // leads to air_gust_ag2 after 500 ms. At pitch 0, air_gust_ag3 leads to air_gust_ag4 after
        // 900 ms.
        for (String[] stance : new String[][]{{"45", "air_gust_ag", "500", "air_gust_ag2"}, {"0", "air_gust_ag3", "900", "air_gust_ag4"}}) {
            try (Game game = new Game()) {
                game.run("use AbilityAirGust", "air", "look " + stance[0], "right");
                Line play = game.await(game.anim("play", stance[1]));
                assertDelay(Long.parseLong(stance[2]), play, game.await(game.anim("play", stance[3])));
                game.run("right release");
                game.await(game.anim("stop", stance[3]));
            }
        }
    }

    @Test
    void releasingAirGustDuringItsWindUpCancelsThePush() throws Exception {
        try (Game game = new Game()) {
            // Releasing 300 ms into the 850 ms wind-up stops air_gust and plays air_gust3. The
            // push body must then stay unprinted for 900 ms, and air_gust2 must never play.
            game.run("use AbilityAirGust", "right", "wait 300", "right release");
            game.await(game.anim("stop", "air_gust"));
            game.await(game.anim("play", "air_gust3"));
            game.assertNotPrintedWithin(900, game.body("AbilityAirGust.onRightClick(true)"));
            assertFalse(game.printed(game.anim("play", "air_gust2")));
        }
    }

    @Test
    void theGustTrackerStopsWhenThePlayerLeaves() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirGust", "air", "right");
            game.await(game.anim("play", "air_gust_ag4"));
            // After the player is discarded, 200 ms are allowed to settle. The particle count must
            // then stay unchanged over a further 300 ms.
            game.player.discard();
            game.run("wait 200");
            int sent = particles(game).size();
            game.run("wait 300");
            assertEquals(sent, particles(game).size());
        }
    }

    @Test
    void removingDuringTheWindUpNeverStartsTheAbility() throws Exception {
        for (String ability : List.of("AbilityAirBullets", "AbilityAirStream", "AbilityAirSuffocate")) {
            try (Game game = new Game()) {
                // target 5 gives AbilityAirSuffocate a victim so that it winds up too. The remove
                // lands 300 ms into each wind-up.
                game.run("target 5", "use " + ability, "wait 300", "remove");
                // A snapshot of the pose plays; within 1500 ms neither the body nor any new anim
                // play line may appear.
                long plays = game.count(" anim play ");
                game.assertNotPrintedWithin(1500, game.body(ability + ".onCall"));
                assertEquals(plays, game.count(" anim play "), ability);
            }
        }
    }

    @Test
    void airScooterRingsThePlayerThenArmsTheSneakSwitchUntilRemoved() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirScooter");
            Line play = game.await(game.anim("play", "air_scooter"));
            assertDelay(600, play, game.await(game.body("AbilityAirScooter.onCall")));
            // At least six END_ROD particles, and every cloud lies exactly 0.35 horizontally from
            // the vertical axis through x 0, z 0.
            assertTrue(particles(game).stream().filter(p -> p.type() == ParticleTypes.END_ROD).count() >= 6);
            assertTrue(particles(game).stream().filter(p -> p.type() == ParticleTypes.CLOUD)
                    .allMatch(p -> Math.abs(Math.hypot(p.position().x, p.position().z) - 0.35) < 1e-9));

            // Removing stops air_scooter2, and sneaking afterwards no longer triggers
            // air_scooter3.
            game.run("remove");
            game.await(game.anim("stop", "air_scooter2"));
            game.run("sneak");
            game.assertNotPrintedWithin(200, game.anim("play", "air_scooter3"));
        }
    }

    @Test
    void airShieldGrowsACloudSphereThenHolds() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirShield");
            Line play = game.await(game.anim("play", "air_shield"));
            Line body = game.await(game.body("AbilityAirShield.onCall"));
            assertDelay(1000, play, body);
            assertTrue(game.lines().indexOf(game.await(game.anim("play", "air_shield2"))) < game.lines().indexOf(body));
            Line first = game.await("particles minecraft:cloud");
            // The first cloud comes at least 180 ms after the pose starts.
            assertTrue(first.millis() - play.millis() >= 180);
            // Groups cloud lines into spawns: a line more than 20 ms after the previous cloud line
            // opens a new group, and the start value of -1000 ensures the first line opens one.
            // For example, lines at 200, 205 and 260 ms give [2, 1].
            List<Integer> spawns = new ArrayList<>();
            long last = -1000;
            for (Line line : game.lines()) {
                if (!line.text().startsWith("particles minecraft:cloud")) continue;
                if (line.millis() - last > 20) spawns.add(0);
                spawns.set(spawns.size() - 1, spawns.get(spawns.size() - 1) + 1);
                last = line.millis();
            }
            // The first spawn has 4 points, and the largest has 10 to 12.
            assertEquals(4, spawns.get(0));
            assertTrue(Collections.max(spawns) >= 10 && Collections.max(spawns) <= 12, "points per spawn: " + spawns);
            // Every cloud must lie exactly 2 from the point 1 above the player's position.
            Vec3 centre = game.player.position().add(0, 1, 0);
            for (Particles cloud : particles(game)) {
                assertTrue(finite(cloud.position()), "finite: " + cloud);
                assertEquals(2, cloud.position().distanceTo(centre), 1e-9);
            }
            game.run("remove");
            game.await(game.anim("stop", "air_shield2"));
        }
    }

    @Test
    void airStreamLaunchesAfterTheSwipeAtItsUpgradedSpeed() throws Exception {
        // Each row holds an upgrade and a speed. An empty upgrade skips the unlock and gives 1.0,
        // airStreamSpeedI gives 1.5, and airStreamSpeedII alone gives 2.0.
        for (String[] speed : new String[][]{{"", "1.0"}, {"airStreamSpeedI", "1.5"}, {"airStreamSpeedII", "2.0"}}) {
            try (Game game = new Game()) {
                if (!speed[0].isEmpty()) game.unlock(speed[0]);
                game.run("use AbilityAirStream");
                // The stream reuses the air_ball pose and its 600 ms wind-up.
                Line play = game.await(game.anim("play", "air_ball"));
                assertDelay(600, play, game.await(game.body("AbilityAirStream.onCall")));
                assertFalse(particles(game).isEmpty());
                game.run("left");
                Line swipe = game.await(game.anim("play", "air_swipe_r"));
                // The launch follows the air_swipe_r play by about 200 ms.
                assertDelay(200, swipe, game.await("launched by " + game.player + " at speed " + speed[1]));
            }
        }
    }

    @Test
    void airStreamSwipesAlternateAndRemovingKillsAStreamNotLaunched() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirStream");
            game.await(game.body("AbilityAirStream.onCall"));
            // The first stream launches after a right swipe, so the second use's click must swipe
            // left.
            game.run("left");
            game.await("launched by");
            game.run("use AbilityAirStream");
            game.awaitNth(game.body("AbilityAirStream.onCall"), 2);
            // The remove comes straight after the click, killing the second stream before launch.
            // No second launch line may appear, so exactly one launch line is printed.
            game.run("left", "remove");
            game.await(game.anim("play", "air_swipe_l"));
            game.await("killed AirStreamEntity");
            game.assertNotPrintedWithin(400, game.player + " at speed 1.0 ");
            assertEquals(1, game.count("launched by"));
        }
    }

    @Test
    void airSuffocateChargesOnALivingTargetThenCirclesTheVictimUntilRemoved() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirSuffocate");
            // With no target the body prints at once and no pose plays.
            assertEquals(1, game.count(game.body("AbilityAirSuffocate.onCall: no one to suffocate")));
            assertFalse(game.printed(game.anim("play", "air_shield")));

            game.run("target 5", "use AbilityAirSuffocate");
            Line play = game.await(game.anim("play", "air_shield"));
            Line body = game.await(game.body("AbilityAirSuffocate.onCall: suffocating"));
            assertDelay(1000, play, body);
            game.await(game.anim("play", "air_shield2"));
            // The caster's sphere is centred 1 above the player and has radius 2. The victim's
            // sphere has radius 0.4 around the point at height 1.8 × 0.85 = 1.53 and z 5.
            Vec3 caster = game.player.position().add(0, 1, 0);
            Vec3 eyes = new Vec3(0, 1.8 * 0.85, 5);
            game.run("wait 500");
            List<Particles> sphere = particles(game);
            assertTrue(sphere.stream().anyMatch(p -> Math.abs(p.position().distanceTo(caster) - 2) < 1e-6));
            long victim = sphere.stream().filter(p -> Math.abs(p.position().distanceTo(eyes) - 0.4) < 1e-6).count();
            assertTrue(victim >= 6, "victim sphere points: " + victim);
            assertTrue(sphere.stream().allMatch(p -> finite(p.position())));

            // After the remove and a 200 ms settle, no further particles may be sent over 400 ms.
            game.run("remove", "wait 200");
            int after = particles(game).size();
            game.run("wait 400");
            assertEquals(after, particles(game).size());
        }
    }

    @Test
    void losingTheSuffocateTargetMidChargeRunsTheBodyAtOnce() throws Exception {
        try (Game game = new Game()) {
            // Clearing the target 300 ms into the 1000 ms wind-up stops air_shield and runs the
            // no-one body at once, and air_shield2 never plays.
            game.run("target 5", "use AbilityAirSuffocate", "wait 300", "target none");
            game.await(game.anim("stop", "air_shield"));
            game.await(game.body("AbilityAirSuffocate.onCall: no one to suffocate"));
            game.assertNotPrintedWithin(900, game.anim("play", "air_shield2"));
        }
    }

    @Test
    void airTornadoPlaysThenRunsTheBody950msLater() throws Exception {
        try (Game game = new Game()) {
            game.run("use AbilityAirTornado");
            Line play = game.await(game.anim("play", "air_tornado"));
            // The body must not be printed yet when the pose starts.
            assertFalse(game.printed(game.body("AbilityAirTornado.onCall")));
            assertDelay(950, play, game.await(game.body("AbilityAirTornado.onCall")));
        }
    }
}
