package com.zalderen.launcher.data.game

import com.zalderen.launcher.core.ErrorHandler
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the launcher's own multiplayer entry at the very top of the
 * Minecraft multiplayer server list.
 *
 * Minecraft stores its server list as an NBT compound in
 *   <gameDir>/servers.dat
 * (uncompressed, big-endian). We implement a tiny, dependency-free reader/writer
 * for exactly the structure it uses:
 *
 *   TAG_Compound "" {
 *     TAG_List "servers" (Compound) [
 *       { name:string, ip:string, ... }
 *     ]
 *   }
 *
 * We only read the `name` and `ip` of entries. All other fields are skipped
 * via a generic NBT skipper and are not written back.
 *
 * Idempotent: if the first server already is ours *and* it's the only one with
 * that name, nothing is rewritten. Otherwise the file is rewritten with our entry
 * first, followed by all other servers; other entries with the same name are dropped.
 */
object ServersDat {

    private const val END = 0
    private const val STRING = 8
    private const val LIST = 9
    private const val COMPOUND = 10

    /**
     * Ensures the top entry of servers.dat is [name] -> [ip]. Creates the file if
     * missing. Safe to call every launch (no-op if already the first entry).
     */
    fun ensureServer(path: Path, name: String, ip: String) {
        runCatching {
            // Any read failure counts as an empty list, so a corrupt file is rewritten with only
            // our entry.
            val existing = runCatching { read(path) }.getOrDefault(emptyList())
            // Already first, and unique → fine as-is.
            if (existing.firstOrNull() == Entry(name, ip) && existing.count { it.name == name } == 1) {
                return
            }
            // Remove any other entry with this name (de-dup) and put ours at index 0.
            val others = existing.filterNot { it.name == name }
            val desired = listOf(Entry(name, ip)) + others
            write(path, desired)
            ErrorHandler.log("servers.dat: ensured '$name' -> $ip (${others.size} other server(s) kept)")
        }.onFailure { ErrorHandler.log("servers.dat update failed", it) }
    }

    data class Entry(val name: String, val ip: String)

    // ----------------------------------------------------------------- read

    private fun read(path: Path): List<Entry> {
        /**
         * A missing file reads as empty, and the write below then creates it.
         */
        if (!Files.isRegularFile(path)) return emptyList()
        DataInputStream(Files.newInputStream(path).buffered()).use { input ->
            val rootType = input.read()
            if (rootType != COMPOUND) return emptyList()
            // readUTF reads a 2-byte length and then modified UTF-8, which is how NBT stores
            // names.
            input.readUTF() // root name (ignored)
            val entries = mutableListOf<Entry>()
            while (true) {
                val tag = input.read()
                // read() returns -1 at end of stream, so a truncated file ends the loop here.
                if (tag <= END) break
                val name = input.readUTF()
                if (tag == LIST && name == "servers") {
                    val elemType = input.read()
                    val count = input.readInt()
                    // Only compound elements become entries; other element types are consumed so
                    // the stream stays aligned.
                    repeat(count) {
                        if (elemType == COMPOUND) entries += readServerCompound(input)
                        else skip(input, elemType)
                    }
                } else {
                    skip(input, tag)
                }
            }
            return entries
        }
    }

    private fun readServerCompound(input: DataInputStream): Entry {
        var sname = ""
        var sip = ""
        while (true) {
            val tag = input.read()
            if (tag <= END) break
            val name = input.readUTF()
            if (tag == STRING) {
                val value = input.readUTF()
                when (name) {
                    "name" -> sname = value
                    "ip" -> sip = value
                }
            } else {
                skip(input, tag)
            }
        }
        return Entry(sname, sip)
    }

    // ----------------------------------------------------------------- write

    private fun write(path: Path, servers: List<Entry>) {
        path.parent?.let { Files.createDirectories(it) }
        // The file is rebuilt from scratch, so other root tags and extra per-server fields are not
        // kept.
        DataOutputStream(Files.newOutputStream(path).buffered()).use { out ->
            // root compound
            out.writeByte(COMPOUND)
            out.writeUTF("")            // root name
            // list "servers" of compound
            out.writeByte(LIST)
            out.writeUTF("servers")
            out.writeByte(COMPOUND)
            // The list header carries the element count, which must equal the number of compounds
            // written after it.
            out.writeInt(servers.size)
            for (s in servers) {
                out.writeByte(STRING); out.writeUTF("name"); out.writeUTF(s.name)
                out.writeByte(STRING); out.writeUTF("ip");   out.writeUTF(s.ip)
                out.writeByte(END)   // close server compound
            }
            out.writeByte(END)        // close root compound
        }
    }

    // --------------------------------------------------------------- skip

    private fun skip(input: DataInputStream, type: Int) {
        // Generic skip by type id:
        when (type) {
            1 -> skipFully(input, 1)                 // byte
            2 -> skipFully(input, 2)                 // short
            3 -> skipFully(input, 4)                 // int
            4 -> skipFully(input, 8)                 // long
            5 -> skipFully(input, 4)                 // float
            6 -> skipFully(input, 8)                 // double
            7 -> skipFully(input, input.readInt())   // byte array
            STRING -> input.readUTF()                // string
            LIST -> {
                val et = input.read(); val n = input.readInt()
                repeat(n) { skip(input, et) }
            }
            COMPOUND -> {
                while (true) {
                    val t = input.read()
                    if (t <= END) break
                    input.readUTF() // name
                    skip(input, t)
                }
            }
            // The prefix counts elements, not bytes: 3 ints skip 12 bytes.
            11 -> skipFully(input, input.readInt() * 4)      // int array
            12 -> skipFully(input, input.readInt() * 8)      // long array
        }
    }

    private fun skipFully(input: DataInputStream, n: Int) {
        var remaining = n
        while (remaining > 0) {
            val skipped = input.skipBytes(remaining)
            // skipBytes returns 0 at end of stream; without this break the loop would spin
            // forever.
            if (skipped <= 0) break
            remaining -= skipped
        }
    }
}
