// Stand-in for FlowUpdater (served by no registry reached here): a file to put at a path of the game dir.
package fr.flowarg.flowupdater.download.json

class ExternalFile(val path: String, val downloadURL: String, val sha1: String, val size: Long)
