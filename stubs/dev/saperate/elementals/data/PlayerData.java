// Stand-in for the bending mod's PlayerData: the upgrades each player has unlocked.
package dev.saperate.elementals.data;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class PlayerData {
    private static final Map<UUID, PlayerData> DATA = new ConcurrentHashMap<>();

    private final Set<String> upgrades = ConcurrentHashMap.newKeySet();

    public static PlayerData get(Player player) {
        return DATA.computeIfAbsent(player.getUUID(), id -> new PlayerData());
    }

    public void unlockUpgrade(String name) {
        upgrades.add(name);
    }

    public boolean canUseUpgrade(String name) {
        return upgrades.contains(name);
    }
}
