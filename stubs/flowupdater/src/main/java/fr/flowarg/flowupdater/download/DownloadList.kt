// Stand-in for FlowUpdater (served by no registry reached here): byte counts of an update.
package fr.flowarg.flowupdater.download

class DownloadList {
    class DownloadInfo {
        @Volatile var totalToDownloadBytes: Long = 0L
        @Volatile var downloadedBytes: Long = 0L
    }
}
