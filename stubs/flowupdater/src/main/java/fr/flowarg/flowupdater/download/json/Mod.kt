// Stand-in for FlowUpdater (served by no registry reached here): a mod to put into mods/.
package fr.flowarg.flowupdater.download.json

class Mod(val name: String, val downloadURL: String, val sha1: String, val size: Long)
