// Stand-in for Fabric's client start class: says so and hands on to the Minecraft stand-in.
package net.fabricmc.loader.impl.launch.knot

import net.minecraft.client.main.Main

object KnotClient {
    @JvmStatic
    fun main(args: Array<String>) {
        println("Fabric loader stand-in starting Minecraft")
        Main.start(args, "Fabric")
    }
}
