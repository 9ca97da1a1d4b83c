/*
 * Tests ServersDat.ensureServer on a servers.dat in a temporary directory. The file is written and
 * read here with DataOutputStream and DataInputStream in the NBT tag layout. write adds an extra
 * byte tag before each entry's name. entries expects each compound to hold exactly name then ip,
 * so a rewritten file must carry only those two strings per server. The cases are a missing file,
 * reordering with duplicate removal, and a corrupt file.
 */
package com.zalderen.launcher.data.game

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class ServersDatTest {
    /**
     * Each test instance gets its own temporary directory, and the file starts out absent.
     */
    private val file: Path = createTempDirectory("servers").resolve("servers.dat")

    /** The (name, ip) pairs of servers.dat, read the way Minecraft lays them out. */
    private fun entries(): List<Pair<String, String>> = DataInputStream(Files.newInputStream(file)).use { input ->
        input.readByte(); input.readUTF() // root compound
        input.readByte(); input.readUTF(); input.readByte() // list "servers" of compounds
        // The count written after the list header sizes the result. Each element reads a tag byte,
        // a key and the name string, then the same for ip, then the compound's closing byte.
        List(input.readInt()) {
            input.readByte(); input.readUTF(); val name = input.readUTF()
            input.readByte(); input.readUTF(); val ip = input.readUTF()
            input.readByte()
            name to ip
        }
    }

    /** A servers.dat as Minecraft writes it, each server with an extra byte tag the launcher skips. */
    private fun write(vararg servers: Pair<String, String>) = DataOutputStream(Files.newOutputStream(file)).use { out ->
        out.writeByte(10); out.writeUTF("")
        out.writeByte(9); out.writeUTF("servers"); out.writeByte(10); out.writeInt(servers.size)
        servers.forEach { (name, ip) ->
            out.writeByte(1); out.writeUTF("hidden"); out.writeByte(0)
            out.writeByte(8); out.writeUTF("name"); out.writeUTF(name)
            out.writeByte(8); out.writeUTF("ip"); out.writeUTF(ip)
            out.writeByte(0)
        }
        out.writeByte(0)
    }

    @Test
    fun `a missing file is created with our server`() {
        ServersDat.ensureServer(file, "ZaldeRen", "play.example:25570")
        assertEquals(listOf("ZaldeRen" to "play.example:25570"), entries())
    }

    @Test
    fun `our entry moves first, duplicates go and other servers stay`() {
        // Two entries carry our name. After the call a single one leads the list with the new
        // address, and the other servers keep their relative order.
        write("Friends" to "friends.example", "ZaldeRen" to "old.example", "Creative" to "creative.example", "ZaldeRen" to "dup.example")
        ServersDat.ensureServer(file, "ZaldeRen", "play.example:25570")
        assertEquals(listOf("ZaldeRen" to "play.example:25570", "Friends" to "friends.example", "Creative" to "creative.example"), entries())
    }

    @Test
    fun `a corrupt file is rewritten`() {
        // A file that does not read as a complete server list is replaced by one holding only our
        // entry.
        Files.write(file, byteArrayOf(10, 0, 0, 9, 0, 7, 's'.code.toByte()))
        ServersDat.ensureServer(file, "ZaldeRen", "play.example")
        assertEquals(listOf("ZaldeRen" to "play.example"), entries())
    }
}
