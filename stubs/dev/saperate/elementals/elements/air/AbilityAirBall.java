// Stand-in for the bending mod's AbilityAirBall: a ball of air held ahead of the player.
package dev.saperate.elementals.elements.air;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.air.AirBallEntity;

public class AbilityAirBall implements Ability {

    @Override
    public void onCall(Bender bender, long deltaT) {
        AirBallEntity ball = new AirBallEntity(bender.player.level());
        ball.setControlled(true);
        ball.spawnAhead(bender.player, 1.5);
        bender.abilityData = ball;
        System.out.println(bender.player + " AbilityAirBall.onCall: " + ball + " forms");
    }

    @Override
    public void onLeftClick(Bender bender, boolean started) {
        System.out.println(bender.player + " AbilityAirBall.onLeftClick(" + started + ")");
    }

    @Override
    public void onRemove(Bender bender) {
        if (bender.abilityData instanceof AirBallEntity ball) ball.kill();
        bender.abilityData = null;
        System.out.println(bender.player + " AbilityAirBall.onRemove");
    }
}
