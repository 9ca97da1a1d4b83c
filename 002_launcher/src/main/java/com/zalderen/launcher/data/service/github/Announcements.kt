package com.zalderen.launcher.data.service.github

import com.zalderen.launcher.core.Branding
import com.zalderen.launcher.core.ErrorHandler

private val truthy = setOf("true", "yes", "1", "on")

suspend fun GitHubService.fetchAnnouncements(): List<Announcement> {
    // A failed tree fetch yields no announcements instead of throwing.
    val paths = runCatching {
        fetchRepoTree()
            .map { it.path }
            .filter { it.startsWith("${Branding.ANNOUNCEMENT_DIR}/") && it.endsWith(".md") }
    }.getOrElse {
        ErrorHandler.log("Announcement tree fetch failed", it)
        emptyList()
    }

    return paths.mapNotNull { path ->
        val raw = fetchRawTextOrNull(path) ?: return@mapNotNull null
        if (raw.isBlank()) return@mapNotNull null
        parseAnnouncement(path, raw)
    }
        // Descending by sort key: date when present, else file name.
        .sortedByDescending { it.sortKey }
}

/**
 * Parses YAML-ish front matter (`---` fenced block of `key: value`), of which
 * only title, important and date are read. The rest of the file is the body.
 */
fun parseAnnouncement(path: String, raw: String): Announcement {
    // Without this, CRLF files never match the fences.
    val text = raw.replace("\r\n", "\n")
    var meta = emptyMap<String, String>()
    var body = text
    if (text.startsWith("---\n")) {
        // Searching from 3 lets an empty block's closing fence reuse the opening newline.
        val end = text.indexOf("\n---", startIndex = 3)
        if (end >= 0) {
            // An empty front matter block closes right at index 3.
            meta = text.substring(4, maxOf(end, 4)).lineSequence().mapNotNull { line ->
                val colon = line.indexOf(':')
                // Lines without a colon or with an empty key are ignored; a repeated key keeps its
                // last value.
                if (colon <= 0) null
                else line.take(colon).trim().lowercase() to line.substring(colon + 1).trim()
            }.toMap()
            // Skips the four characters of "\n---"; the rest of the closing line stays in the
            // body.
            body = text.substring(end + 4).trimStart('\n')
        }
    }

    val fileName = path.substringAfterLast('/').removeSuffix(".md")
    val title = meta["title"]?.takeIf { it.isNotBlank() }
        ?: firstHeading(body)
        ?: fileName.replace('-', ' ').replace('_', ' ').trim()

    return Announcement(
        id = path,
        title = title,
        body = body,
        important = meta["important"]?.trim()?.lowercase() in truthy,
        sortKey = meta["date"]?.takeIf { it.isNotBlank() } ?: fileName,
        hash = raw.trim().hashCode().toString(),
    )
}

private fun firstHeading(body: String): String? =
    body.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("#") }
        ?.trimStart('#')
        ?.trim()
        ?.takeIf { it.isNotBlank() }
