// Stand-in for the bending mod's Bender: one player's bending state, the ability in use and its data.
package dev.saperate.elementals.data;

import dev.saperate.elementals.elements.Ability;

import net.minecraft.world.entity.player.Player;

public class Bender {
    public final Player player;
    public volatile Object abilityData;
    public volatile Ability currAbility;
    private float chi = 100;

    public Bender(Player player) {
        this.player = player;
    }

    /** Only sets the ability in use; removing an ability is the caller's business. */
    public void setCurrAbility(Ability ability) {
        currAbility = ability;
    }

    public synchronized void setChi(float chi) {
        this.chi = chi;
    }

    /** Takes the chi when there is enough of it. */
    public synchronized boolean reduceChi(float amount) {
        if (chi < amount) {
            System.out.println(player + " has too little chi (" + chi + ") for " + amount);
            return false;
        }
        chi -= amount;
        System.out.println(player + " spends " + amount + " chi, " + chi + " left");
        return true;
    }
}
