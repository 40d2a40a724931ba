// Stand-in for Minecraft 1.21.1's BlockState: a block, known here by its name.
package net.minecraft.world.level.block.state;

public record BlockState(String name) {
    public static final BlockState AIR = new BlockState("air");

    @Override
    public String toString() {
        return name;
    }
}
