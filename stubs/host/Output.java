// Part of the host stand-in: standard output as the host prints it. Each line gets the
// milliseconds since start in front, and is kept, with the thread that printed it, so that tests
// can read what was printed and where.
package host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Output extends OutputStream {
    private static final long START = System.currentTimeMillis();
    private static final List<Line> LINES = new CopyOnWriteArrayList<>();

    public record Line(long millis, String text, String thread) {
    }

    private final PrintStream target;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private Output(PrintStream target) {
        this.target = target;
    }

    static synchronized void install() {
        if (!(System.out instanceof Stamped)) System.setOut(new Stamped(new Output(System.out)));
    }

    private static long now() {
        return System.currentTimeMillis() - START;
    }

    public static List<Line> lines() {
        return LINES;
    }

    @Override
    public synchronized void write(int b) {
        if (b != '\n') {
            pending.write(b);
            return;
        }
        Line line = new Line(now(), pending.toString(StandardCharsets.UTF_8), Thread.currentThread().getName());
        pending.reset();
        LINES.add(line);
        target.println(line.millis() + " " + line.text());
    }

    private static final class Stamped extends PrintStream {
        Stamped(Output output) {
            super(output, true, StandardCharsets.UTF_8);
        }
    }
}
