// Part of the host stand-in: the java agent that boots Mixin with the host's own service and
// applies the mixin configs named in the mods' neoforge.mods.toml to each class as it loads.
package host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] NOT_TRANSFORMED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "com/google/", "host/"};
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile boolean started;

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** Mixin logs to standard error here: standard output belongs to the program (and to surefire). */
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : ModsToml.values("config")) {
            Mixins.addConfiguration(config);
        }
        // Nothing is applied before the DEFAULT phase, and gotoPhase is not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(AgentMixinService.transformerFactory.createTransformer()));
        started = true;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null) return null;
        for (String prefix : NOT_TRANSFORMED) {
            if (className.startsWith(prefix)) return null;
        }
        String name = className.replace('/', '.');
        try {
            return transformer.transformClassBytes(name, name, bytes);
        } catch (Throwable e) {
            // The JVM would swallow this and load the class unpatched, so it is kept for verify().
            FAILURES.add(name + ": " + e);
            System.err.println("mixins not applied to " + name + ": " + e);
            return null;
        }
    }

    /** Loads every class a mixin targets, and throws unless every config was selected and every mixin applied. */
    public static void verify() {
        if (!started) throw new IllegalStateException("the mixin agent is not running: start java with -javaagent:<the agent jar>");
        MixinEnvironment.getCurrentEnvironment().audit();
        if (!Mixins.getConfigs().isEmpty()) throw new IllegalStateException("mixin configs never applied: " + Mixins.getConfigs());
        if (!FAILURES.isEmpty()) throw new IllegalStateException("mixins failed to apply: " + FAILURES);
    }
}
