// Stand-in for the bending mod's ability type: what the game calls on the ability in use.
package dev.saperate.elementals.elements;

import dev.saperate.elementals.data.Bender;

public interface Ability {
    default void onCall(Bender bender, long deltaT) {
    }

    default void onLeftClick(Bender bender, boolean started) {
    }

    default void onRightClick(Bender bender, boolean started) {
    }

    default void onTick(Bender bender) {
    }

    default void onRemove(Bender bender) {
    }
}
