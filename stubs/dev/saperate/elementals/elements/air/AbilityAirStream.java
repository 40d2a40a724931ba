// Stand-in for the bending mod's AbilityAirStream: a stream of air held ahead of the player.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.air.AirStreamEntity;

public class AbilityAirStream implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        AirStreamEntity stream = new AirStreamEntity(bender.player.level());
        stream.setControlled(true);
        stream.spawnAhead(bender.player, 1.5);
        bender.abilityData = stream;
        System.out.println(bender.player + " AbilityAirStream.onCall: " + stream + " forms");
    }

    @Override
    public void onLeftClick(Bender bender, boolean started) {
        System.out.println(bender.player + " AbilityAirStream.onLeftClick(" + started + ")");
    }

    @Override
    public void onRemove(Bender bender) {
        if (bender.abilityData instanceof AirStreamEntity stream) stream.kill();
        bender.abilityData = null;
        System.out.println(bender.player + " AbilityAirStream.onRemove");
    }
}
