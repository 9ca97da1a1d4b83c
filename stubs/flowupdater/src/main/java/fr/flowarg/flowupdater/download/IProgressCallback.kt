// Stand-in for FlowUpdater (served by no registry reached here): where steps and progress go.
package fr.flowarg.flowupdater.download

import java.nio.file.Path

interface IProgressCallback {
    fun step(step: Step)
    fun update(downloadList: DownloadList.DownloadInfo)
    fun onFileDownloaded(path: Path)
}
