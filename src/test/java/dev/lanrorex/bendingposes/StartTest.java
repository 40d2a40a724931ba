/*
 * Two JUnit checks run against the mod as the host loads it. The first starts a Game and checks,
 * by position in its output lines, that the constructor message comes before the common-setup
 * message. The second calls MixinAgent.verify() before anything else. It then compares two sets of
 * class names: the compiled classes under the poses package, and the mixin names that Mixin's
 * @MixinMerged marks record on methods of the bending mod's Ability classes.
 */
package dev.lanrorex.bendingposes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import host.MixinAgent;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class StartTest {

    @Test
    void theHostConstructsTheModThenPostsTheCommonSetup() throws Exception {
        try (Game game = new Game()) {
            // Each awaited line is looked up in lines(), and indexOf returns its first equal
            // entry, so a repeated message is placed by where it first appears.
            long constructed = game.lines().indexOf(game.await("[BendingPoses] Mod constructor called"));
            long setUp = game.lines().indexOf(game.await("[BendingPoses] Common setup - Mod is ready!"));
            assertTrue(constructed < setUp);
        }
    }

    /** Every class of the mixin package is in the config and merged into its targets. */
    @Test
    void allMixinsAreApplied() throws Exception {
        MixinAgent.verify();
        Set<String> mixins = new TreeSet<>();
        Set<String> merged = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classFolder("dev/lanrorex/bendingposes/poses"))) {
            // Every .class file counts, nested classes included, so a path such as
            // out/dev/lanrorex/bendingposes/poses/X.class gives dev.lanrorex.bendingposes.poses.X.
            files.filter(f -> f.toString().endsWith(".class"))
                    .forEach(f -> mixins.add(f.toString().replaceAll(".*/(dev/.*)\\.class", "$1").replace('/', '.')));
        }
        try (Stream<Path> files = Files.walk(classFolder("dev/saperate/elementals/elements"))) {
            // The walk goes into every subfolder, so both the air and the earth abilities are
            // read, and so is the Ability interface itself.
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("Ability")).toList()) {
                Class<?> ability = Class.forName(file.toString().replaceAll(".*/(dev/.*)\\.class", "$1").replace('/', '.'));
                for (Method method : ability.getDeclaredMethods()) {
                    MixinMerged mark = method.getAnnotation(MixinMerged.class);
                    // merged is a set, so a mixin that adds several methods to one or more classes
                    // is counted once.
                    if (mark != null) merged.add(mark.mixin());
                }
            }
        }
        assertEquals(17, mixins.size());
        // Both directions must hold: each pose class must be merged somewhere, and no merged mark
        // may name a class that is not a pose class.
        assertEquals(mixins, merged);
    }

    /**
     * Resolves a package through the test class loader, so it only works while the classes sit in
     * a folder on disk; a name that is not found gives null, and the call then throws.
     */
    private static Path classFolder(String name) throws Exception {
        return Path.of(StartTest.class.getClassLoader().getResource(name).toURI());
    }
}
