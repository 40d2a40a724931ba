package dev.lanrorex.bendingposes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;

import host.Host;
import host.Output;
import host.Output.Line;

import net.minecraft.server.level.ServerPlayer;

/**
 * One start of the host stand-in with a fresh player, and what it printed since.
 */
final class Game implements AutoCloseable {
    /**
     * Unique player names across Games in one run keep each Game's lines apart from earlier ones.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();

    final Host host;
    final ServerPlayer player;
    final Bender bender;
    private final int firstLine;

    Game() throws Exception {
        // Output is shared by every Game, so remember where this Game's lines begin.
        firstLine = Output.lines().size();
        host = new Host("Player" + PLAYERS.incrementAndGet());
        player = host.player;
        bender = host.bender;
    }

    void run(String... commands) throws InterruptedException {
        for (String command : commands) {
            host.command(command);
        }
    }

    void unlock(String upgrade) {
        PlayerData.get(player).unlockUpgrade(upgrade);
    }

    /** The player's line for that animation, e.g. anim("play", "air_ball"). */
    String anim(String verb, String id) {
        return player + " anim " + verb + " bendingposes:" + id;
    }

    /** The line an ability's own body prints, e.g. body("AbilityAirTornado.onCall"). */
    String body(String call) {
        return player + " " + call;
    }

    List<Line> lines() {
        // Take a snapshot, because the server thread keeps appending while the test reads.
        List<Line> all = List.copyOf(Output.lines());
        return all.subList(firstLine, all.size());
    }

    long count(String text) {
        return lines().stream().filter(line -> line.text().contains(text)).count();
    }

    boolean printed(String text) {
        return count(text) > 0;
    }

    /** The first line since the start that holds the text, waiting up to 5 s for it. */
    Line await(String text) throws InterruptedException {
        return awaitNth(text, 1);
    }

    Line awaitNth(String text, int nth) throws InterruptedException {
        // Poll every 10 ms for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            List<Line> found = lines().stream().filter(line -> line.text().contains(text)).toList();
            if (found.size() >= nth) return found.get(nth - 1);
            Thread.sleep(10);
        }
        // fail throws, so this return is never reached.
        fail("never printed: " + text + "\n" + lines());
        return null;
    }

    /** Asserts that nothing holding the text is printed within that time. */
    void assertNotPrintedWithin(long millis, String text) throws InterruptedException {
        // Sleeps for the whole time, then checks once. A matching line printed before this call
        // also fails it.
        Thread.sleep(millis);
        assertFalse(printed(text), "printed: " + text);
    }

    /** Asserts that the second line came about that many milliseconds after the first. */
    static void assertDelay(long expected, Line from, Line to) {
        long delay = to.millis() - from.millis();
        // The delay may be up to 20 ms early or 400 ms late.
        assertTrue(delay >= expected - 20 && delay <= expected + 400,
                "expected about " + expected + " ms between '" + from.text() + "' and '" + to.text() + "', was " + delay);
    }

    /** Stops the host, then asserts that the player's ability code, animations and particles all ran on the server thread. */
    @Override
    public void close() throws InterruptedException {
        host.close();
        for (Line line : lines()) {
            // Only the player's own lines and particle lines are checked for the thread.
            if (line.text().startsWith(player + " ") || line.text().startsWith("particles ")) {
                assertEquals("Server thread", line.thread(), line.text());
            }
        }
    }
}
