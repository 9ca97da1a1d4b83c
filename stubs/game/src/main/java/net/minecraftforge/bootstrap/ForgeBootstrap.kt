// Stand-in for Forge's client start class: says so and hands on to the Minecraft stand-in.
package net.minecraftforge.bootstrap

import net.minecraft.client.main.Main

object ForgeBootstrap {
    @JvmStatic
    fun main(args: Array<String>) {
        println("Forge stand-in starting Minecraft")
        Main.start(args, "Forge")
    }
}
