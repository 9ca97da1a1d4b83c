/*
 * Checks parseAnnouncement, which turns a path and Markdown text into an announcement with title,
 * importance flag, sort key and body. Front matter between --- lines supplies the fields, CRLF
 * line ends parse the same as LF, and missing fields fall back to the first heading or the file
 * name.
 */
package com.zalderen.launcher.data.service.github

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AnnouncementsTest {
    @Test
    fun `front matter gives title, importance and date`() {
        // "Yes" with a capital counts as important, the date becomes the sort key, and the body
        // keeps its Markdown.
        val a = parseAnnouncement("announcements/a.md", "---\ntitle: Maintenance\nimportant: Yes\ndate: 2026-12-12\n---\nDown at **8**.")
        assertEquals("Maintenance", a.title)
        assertTrue(a.important)
        assertEquals("2026-12-12", a.sortKey)
        assertEquals("Down at **8**.", a.body)
    }

    @Test
    fun `CRLF files are read like LF files`() {
        val a = parseAnnouncement("announcements/a.md", "---\r\ntitle: Hello\r\nimportant: no\r\n---\r\nBody")
        assertEquals("Hello", a.title)
        assertFalse(a.important)
        assertEquals("Body", a.body)
    }

    @Test
    fun `title falls back to the first heading, then the file name, and the sort key to the file name`() {
        val heading = parseAnnouncement("announcements/tips.md", "Intro\n## Verify your files\ntext")
        assertEquals("Verify your files", heading.title)
        assertEquals("tips", heading.sortKey)
        // Without a heading, the title comes from the file name with the extension dropped and
        // dashes and underscores turned into spaces.
        assertEquals("new server rules", parseAnnouncement("announcements/new-server_rules.md", "just text").title)
    }
}
