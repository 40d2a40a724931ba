// Stand-in for the bending mod's AbilityAirBullets: a few bullets of air, fired one a press.
package dev.saperate.elementals.elements.air;

import java.util.Arrays;

import dev.saperate.elementals.data.Bender;
import dev.saperate.elementals.elements.Ability;
import dev.saperate.elementals.entities.air.AirBulletEntity;

public class AbilityAirBullets implements Ability {
    private static final int BULLETS = 3;

    @Override
    public void onCall(Bender bender, long deltaT) {
        AirBulletEntity[] bullets = new AirBulletEntity[BULLETS];
        for (int i = 0; i < BULLETS; i++) {
            bullets[i] = new AirBulletEntity(bender.player.level());
            bullets[i].setControlled(true);
            bullets[i].spawnAhead(bender.player, 1 + i * 0.5);
        }
        bender.abilityData = bullets;
        System.out.println(bender.player + " AbilityAirBullets.onCall: " + BULLETS + " bullets ready");
    }

    /** A press fires the first bullet and leaves the rest. */
    @Override
    public void onLeftClick(Bender bender, boolean started) {
        if (started && bender.abilityData instanceof AirBulletEntity[] bullets && bullets.length > 0) {
            bullets[0].setControlled(false);
            bullets[0].setDeltaMovement(bender.player, bender.player.getXRot(), bender.player.getYRot(), 0, 1.5f, 0);
            bender.abilityData = Arrays.copyOfRange(bullets, 1, bullets.length);
            System.out.println(bender.player + " AbilityAirBullets.onLeftClick: fired " + bullets[0] + ", "
                    + (bullets.length - 1) + " left");
        } else {
            System.out.println(bender.player + " AbilityAirBullets.onLeftClick(" + started + "): nothing fired");
        }
    }

    @Override
    public void onRemove(Bender bender) {
        if (bender.abilityData instanceof AirBulletEntity[] bullets) {
            for (AirBulletEntity bullet : bullets) bullet.discard();
        }
        bender.abilityData = null;
        System.out.println(bender.player + " AbilityAirBullets.onRemove");
    }
}
