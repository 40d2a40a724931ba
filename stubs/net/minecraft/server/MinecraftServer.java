// Stand-in for Minecraft 1.21.1's MinecraftServer: the server thread's task queue. A task handed
// to execute runs on the server thread between ticks, after the tasks handed in before it.
package net.minecraft.server;

import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final Executor serverThread;

    public MinecraftServer(Executor serverThread) {
        this.serverThread = serverThread;
    }

    @Override
    public void execute(Runnable task) {
        serverThread.execute(task);
    }
}
