// Stand-in for Quilt's client start class: says so and hands on to the Minecraft stand-in.
package org.quiltmc.loader.impl.launch.knot

import net.minecraft.client.main.Main

object KnotClient {
    @JvmStatic
    fun main(args: Array<String>) {
        println("Quilt loader stand-in starting Minecraft")
        Main.start(args, "Quilt")
    }
}
