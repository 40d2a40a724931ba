// The host stand-in: what NeoForge and the game do for this mod, and no more. It finds the mod by
// its neoforge.mods.toml and the annotations in its class files, constructs it with a mod bus and
// posts the common setup, registers the mod's subscribers on a game bus, makes a flat world with
// one player, ticks the server every 50 ms, and reads console commands (see the README) from
// standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import dev.lanrorex.bendingposes.handler.DelayedAbilityManager;
import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.data.PlayerData;
import dev.saperate.elementals.elements.Ability;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public class Host implements AutoCloseable {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String[] ABILITY_PACKAGES = {
            "dev.saperate.elementals.elements.air.", "dev.saperate.elementals.elements.earth."};

    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = BusBuilder.builder().build();
    private final ScheduledExecutorService server = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    public final ServerLevel level = new ServerLevel(new MinecraftServer(server));
    public final ServerPlayer player;
    public final Bender bender;
    private final Map<String, Ability> abilities = new ConcurrentHashMap<>();
    private volatile Ability lastUsed;
    private LivingEntity target;

    public Host(String playerName) throws Exception {
        Output.install();
        loadMod();
        MixinAgent.verify();
        player = new ServerPlayer(level, playerName);
        level.addFreshEntity(player);
        bender = new Bender(player);
        server.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    public static void main(String[] args) throws Exception {
        try (Host host = new Host("Steve");
             BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    if (!host.command(line)) break;
                } catch (RuntimeException e) {
                    System.out.println("cannot run '" + line + "': " + e);
                }
            }
        }
        // The game's process ends with its server, and with it any thread a mod left running.
        System.exit(0);
    }

    /** Constructs each @Mod class of the mod with the mod bus, then registers its subscribers on the game bus. */
    private void loadMod() throws Exception {
        URL toml = Host.class.getClassLoader().getResource(ModsToml.PATH);
        if (toml == null) throw new IllegalStateException("no mod on the class path: " + ModsToml.PATH + " not found");
        String modId = ModsToml.values("modId").get(0);
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(toml.toURI()).getParent().getParent())) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (annotation.desc.equals(MOD) && modId.equals(value(annotation, "value"))) mods.add(node.name);
                    if (annotation.desc.equals(SUBSCRIBER) && modId.equals(value(annotation, "modid"))) subscribers.add(node.name);
                }
            }
        }
        for (String mod : mods) {
            // Only a constructor taking just the IEventBus is found. NeoForge also accepts
            // constructors taking a ModContainer or a Dist.
            Class.forName(mod.replace('/', '.')).getConstructor(IEventBus.class).newInstance(modBus);
        }
        modBus.post(new FMLCommonSetupEvent());
        // Every subscriber goes on the game bus, even one whose bus is MOD, which NeoForge
        // registers on the mod bus.
        for (String subscriber : subscribers) {
            gameBus.register(Class.forName(subscriber.replace('/', '.')));
        }
    }

    private static Object value(AnnotationNode annotation, String name) {
        List<Object> values = annotation.values == null ? List.of() : annotation.values;
        for (int i = 0; i < values.size(); i += 2) {
            if (values.get(i).equals(name)) return values.get(i + 1);
        }
        return null;
    }

    /**
     * One server tick: entities other than the player move by their motion (the player's own
     * client moves the player), then the tick events, then the ability in use.
     */
    private void tick() {
        try {
            for (Entity entity : level.getEntities()) {
                if (entity == player) continue;
                Vec3 next = entity.position().add(entity.getDeltaMovement());
                entity.setPos(next.x, next.y, next.z);
            }
            // Only the Post events are posted here. NeoForge also posts ServerTickEvent.Pre and
            // PlayerTickEvent.Pre each tick.
            gameBus.post(new ServerTickEvent.Post());
            gameBus.post(new PlayerTickEvent.Post(player));
            Ability ability = bender.currAbility;
            if (ability != null) ability.onTick(bender);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The bending mod's ability of that simple class name; one instance each, as the mod registers them. */
    public Ability ability(String name) {
        return abilities.computeIfAbsent(name, key -> {
            for (String pkg : ABILITY_PACKAGES) {
                try {
                    return (Ability) Class.forName(pkg + key).getConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // not in this package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("no ability " + key);
        });
    }

    /** Runs one console command; false for quit. */
    public boolean command(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        boolean press = !line.trim().endsWith("release");
        switch (words[0]) {
            case "use" -> onServerThread(() -> {
                lastUsed = ability(words[1]);
                bender.setCurrAbility(lastUsed);
                lastUsed.onCall(bender, 0);
            });
            case "left" -> onServerThread(() -> lastUsed.onLeftClick(bender, press));
            case "right" -> onServerThread(() -> lastUsed.onRightClick(bender, press));
            case "remove" -> onServerThread(() -> {
                lastUsed.onRemove(bender);
                bender.setCurrAbility(null);
            });
            case "look" -> {
                player.setXRot(Float.parseFloat(words[1]));
                if (words.length > 2) player.setYRot(Float.parseFloat(words[2]));
            }
            case "air", "ground" -> player.setOnGround(words[0].equals("ground"));
            case "sneak", "stand" -> player.setShiftKeyDown(words[0].equals("sneak"));
            case "upgrade" -> PlayerData.get(player).unlockUpgrade(words[1]);
            case "target" -> target(words[1]);
            case "block" -> level.setGroundBlock(new BlockState(words[1]));
            case "chi" -> bender.setChi(Float.parseFloat(words[1]));
            case "schedule" -> onServerThread(() -> DelayedAbilityManager.scheduleAbility(bender, 0, ability(words[1])::onCall, Integer.parseInt(words[2])));
            case "cancel" -> onServerThread(() -> DelayedAbilityManager.cancelAbility(player.getUUID()));
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "quit" -> {
                return false;
            }
            case "" -> {
            }
            default -> System.out.println("unknown command: " + line);
        }
        return true;
    }

    /** Runs a call of the bending mod's on the server thread, where the game handles a player's input, and waits for it. */
    private void onServerThread(Runnable call) throws InterruptedException {
        try {
            server.submit(call).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** A living entity on the ground straight ahead at that distance, replacing the last one; or none. */
    private void target(String distance) {
        if (target != null) target.discard();
        target = null;
        if (distance.equals("none")) return;
        Vec3 ahead = Vec3.directionFromRotation(0, player.getYRot()).scale(Double.parseDouble(distance));
        target = new LivingEntity(level);
        target.setPos(player.getX() + ahead.x, 0, player.getZ() + ahead.z);
        level.addFreshEntity(target);
    }

    /** Stops the server's ticks; the tasks already handed to the server still run, later ones are refused. */
    @Override
    public void close() throws InterruptedException {
        server.shutdown();
        server.awaitTermination(1, TimeUnit.SECONDS);
    }
}
