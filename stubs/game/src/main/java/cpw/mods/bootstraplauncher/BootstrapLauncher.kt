// Stand-in for NeoForge's client start class: says so and hands on to the Minecraft stand-in.
package cpw.mods.bootstraplauncher

import net.minecraft.client.main.Main

object BootstrapLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        println("NeoForge stand-in starting Minecraft")
        Main.start(args, "NeoForge")
    }
}
