/*
 * Registers a common-setup listener on the mod event bus at construction; both the constructor and
 * that listener only print a status line to standard output.
 */
package dev.lanrorex.bendingposes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod("bendingposes")
public class BendingPoses {
    public BendingPoses(IEventBus modEventBus) {
        modEventBus.addListener(this::commonSetup);
        System.out.println("[BendingPoses] Mod constructor called");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        System.out.println("[BendingPoses] Common setup - Mod is ready!");
    }
}
