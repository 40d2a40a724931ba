// Stand-in for the player-animation API's PlayerAnimAPI: finds each animation among the resources
// at assets/<namespace>/player_animations/<path>.json and keeps what each player is playing. It
// prints what it plays, stops, or cannot find; nothing is drawn.
package com.zigythebird.playeranimatorapi.API;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class PlayerAnimAPI {
    private static final Map<UUID, Set<ResourceLocation>> PLAYING = new ConcurrentHashMap<>();

    public static void playPlayerAnim(ServerLevel level, Player player, ResourceLocation id) {
        String file = "assets/" + id.namespace() + "/player_animations/" + id.path() + ".json";
        if (PlayerAnimAPI.class.getClassLoader().getResource(file) == null) {
            System.out.println(player + " anim missing " + id);
            return;
        }
        playing(player).add(id);
        System.out.println(player + " anim play " + id);
    }

    public static void stopPlayerAnim(ServerLevel level, Player player, ResourceLocation id) {
        playing(player).remove(id);
        System.out.println(player + " anim stop " + id);
    }

    /** The animations the player is playing now. */
    private static Set<ResourceLocation> playing(Player player) {
        return PLAYING.computeIfAbsent(player.getUUID(), key -> ConcurrentHashMap.newKeySet());
    }
}
