/*
 * Renders a markdown string as Compose UI, one line at a time, covering headings, bullets, rules,
 * whole-line images and pipe tables. MarkdownText walks the lines and picks a block type for each
 * line or run of table lines. It hands table rows to MarkdownTable, which lays out a grid and
 * draws each cell through TableCell. Every piece of text goes through inlineText, which turns
 * bold, italic, code and links into an AnnotatedString; appendColorized then colors ✓ and ✗ marks
 * inside that text.
 */
package com.zalderen.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Group 1 is the alt text, which may be empty, and group 2 is the URL up to the first ')'. Callers
 * use matchEntire, so an image is only recognized when it fills the whole line or cell.
 */
private val imageRe = Regex("""!\[([^\]]*)\]\(([^)]+)\)""")

/**
 * Resolves a markdown image URL for display. Absolute URLs pass through; relative
 * paths are resolved against the repository's raw content root.
 */
private fun resolveImageUrl(url: String): String =
    if (url.startsWith("http://") || url.startsWith("https://")) url
    else "https://raw.githubusercontent.com/example-org/example-repo/main/${url.trimStart('/')}"

/**
 * Only the first non-space character is checked, so a line such as "| a" with no closing pipe
 * still counts as a row.
 */
private fun isTableRow(raw: String) = raw.trim().startsWith("|")
/**
 * Each cell must be dashes with an optional colon at either end, so "|---|:-:|" passes, while an
 * empty cell or one holding text fails.
 */
private fun isTableSeparator(raw: String) = splitRow(raw).let { cells ->
    cells.isNotEmpty() && cells.all { it.matches(Regex(":?-{1,}:?")) }
}
/**
 * Outer pipes are stripped before splitting, so "| a | b |" gives ["a", "b"], and "|a||b|" gives
 * ["a", "", "b"].
 */
private fun splitRow(raw: String) = raw.trim().trim('|').split("|").map { it.trim() }

/**
 * Reads the input line by line, and a table consumes its header, its separator and all following
 * pipe lines in one step.
 */
@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
    val linkColor = MaterialTheme.colorScheme.primary
    // Windows line endings are turned into "\n" first, so no stray "\r" is left at the end of a
    // line to break the exact checks below.
    val lines = markdown.replace("\r\n", "\n").split("\n")
    Column(modifier = modifier) {
        // A manual index is used because a table advances it by several lines at once.
        var i = 0
        while (i < lines.size) {
            // GFM table: row | row ... followed by a |---|---| separator row.
            if (isTableRow(lines[i]) && i + 1 < lines.size && isTableSeparator(lines[i + 1])) {
                // The header stays as element 0, and MarkdownTable styles index 0 as the header;
                // the separator row itself is never stored.
                val rows = mutableListOf(splitRow(lines[i]))
                i += 2 // skip header + separator
                // The table ends at the first line that does not start with '|', and that line is
                // then handled normally by the next loop pass.
                while (i < lines.size && isTableRow(lines[i])) {
                    rows.add(splitRow(lines[i]))
                    i++
                }
                MarkdownTable(rows, linkColor)
                continue
            }
            // Only trailing space is trimmed, so "---  " still counts as a rule, but an indented
            // "- item" is shown as plain text.
            val line = lines[i].trimEnd()
            // The index is advanced before any branch, so every continue below moves on to the
            // next line.
            i++
            if (line.isBlank()) {
                Spacer(Modifier.height(8.dp))
                continue
            }
            // Horizontal rule: ---, ***, ___
            if (line == "---" || line == "***" || line == "___") {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                continue
            }
            // The whole trimmed line must be one image; an image with text around it falls through
            // to inlineText as literal text.
            val img = imageRe.matchEntire(line)
            if (img != null) {
                NetworkImage(
                    url = resolveImageUrl(img.groupValues[2]),
                    contentDescription = img.groupValues[1].takeIf { it.isNotBlank() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp)),
                )
                continue
            }
            when {
                // Level-2 headings use the accent color; the others keep the default text color.
                line.startsWith("### ") -> Text(
                    inlineText(line.removePrefix("### "), linkColor), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
                )
                line.startsWith("## ") -> Text(
                    inlineText(line.removePrefix("## "), linkColor), fontWeight = FontWeight.Bold,
                    color = linkColor,
                    style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                )
                line.startsWith("# ") -> Text(
                    inlineText(line.removePrefix("# "), linkColor), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 4.dp),
                )
                // drop(2) removes the marker and its space, and the rest of the line still gets
                // inline formatting.
                line.startsWith("- ") || line.startsWith("* ") -> Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 1.dp),
                ) {
                    Text("•", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    Text(inlineText(line.drop(2), linkColor), style = MaterialTheme.typography.bodyMedium)
                }
                else -> Text(inlineText(line, linkColor), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Renders a GFM table with horizontal scroll for wide ones.
 */
@Composable
private fun MarkdownTable(rows: List<List<String>>, linkColor: Color) {
    // This guard keeps maxOf from throwing on an empty list; MarkdownText always passes at least
    // the header row.
    if (rows.isEmpty()) return
    // Rows with fewer cells are padded with "" up to this count, so every row draws the same
    // number of columns.
    val cols = rows.maxOf { it.size }
    val headerBg = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
    val border = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    Column(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .horizontalScroll(rememberScrollState())
            .clip(RoundedCornerShape(10.dp)),
    ) {
        rows.forEachIndexed { rIdx, row ->
            val isHeader = rIdx == 0
            // Dividers go between rows only, not above the header.
            if (rIdx > 0) HorizontalDivider(thickness = 1.dp, color = border)
            Row(modifier = if (isHeader) Modifier.background(headerBg) else Modifier) {
                for (c in 0 until cols) {
                    val cell = row.getOrElse(c) { "" }
                    // Widths are fixed, so a table with 3 columns is 180 + 120 + 120 dp plus two 1
                    // dp separators, 422 dp in all; anything wider than the screen scrolls
                    // sideways.
                    val w = if (c == 0) 180.dp else 120.dp
                    if (c > 0) {
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(if (isHeader) 40.dp else 56.dp)
                                .background(border),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .width(w)
                            .heightIn(min = if (isHeader) 40.dp else 56.dp)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        TableCell(cell, isHeader, linkColor)
                    }
                }
            }
        }
    }
}

@Composable
private fun TableCell(cell: String, isHeader: Boolean, linkColor: Color) {
    // A cell that is one whole image is drawn as a small image up to 40 dp tall; any other cell
    // becomes text.
    val icon = imageRe.matchEntire(cell.trim())
    if (icon != null) {
        NetworkImage(
            url = resolveImageUrl(icon.groupValues[2]),
            contentDescription = icon.groupValues[1].takeIf { it.isNotBlank() },
            modifier = Modifier
                .heightIn(max = 40.dp)
                .clip(RoundedCornerShape(6.dp)),
        )
    } else {
        // Header cells are bold and use the accent color, while body cells use the normal surface
        // text color.
        Text(
            inlineText(cell, linkColor),
            fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
            color = if (isHeader) linkColor else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The label cannot contain ']' and the URL cannot contain ')', so a URL with parentheses is cut
 * off at the first ')'.
 */
private val linkRe = Regex("""\[([^\]]+)\]\(([^)]+)\)""")
/**
 * The content may not contain '*', so "**a*b**" is not matched as bold.
 */
private val boldRe = Regex("""\*\*([^*]+)\*\*""")
/**
 * In "**x**" the match starts at index 1, one step after the bold match, so bold wins in
 * inlineText.
 */
private val italicRe = Regex("""\*([^*]+)\*""")
private val codeRe = Regex("""`([^`]+)`""")

// Status colors, applied to ✓ / ✗ whenever they render.
private val CheckGreen = Color(0xFF4CAF50)
private val CrossRed = Color(0xFFE53935)

/**
 * Appends [text] apart from any ✓/✗, which get colored green/red (the rest keeps whatever
 * style is current). Used for scanned chunks so status marks are colored inside bold and italic text too.
 */
private fun AnnotatedString.Builder.appendColorized(text: String) {
    // Scans character by character: "a✓b" appends "a", then a bold green "✓", then "b". The text
    // between marks keeps whatever style the caller opened.
    var last = 0
    for (i in text.indices) {
        val ch = text[i]
        if (ch == '✓' || ch == '✗') {
            if (i > last) append(text.substring(last, i))
            withStyle(SpanStyle(color = if (ch == '✓') CheckGreen else CrossRed, fontWeight = FontWeight.Bold)) {
                append(ch.toString())
            }
            last = i + 1
        }
    }
    if (last < text.length) append(text.substring(last))
}

/** Inline markdown: **bold**, *italic*, `code`, and [label](url) links. */
private fun inlineText(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // Each pass finds the earliest next match of the four patterns, starting from idx, and appends
    // the plain text before it with mark coloring.
    var idx = 0
    while (idx < text.length) {
        val link = linkRe.find(text, idx)
        val bold = boldRe.find(text, idx)
        val italic = italicRe.find(text, idx)
        val code = codeRe.find(text, idx)
        // When two matches start at the same index, minByOrNull keeps the first one in this list,
        // so link beats bold, bold beats italic and italic beats code.
        val next = listOfNotNull(link, bold, italic, code).minByOrNull { it.range.first }
        if (next == null) {
            appendColorized(text.substring(idx))
            break
        }
        if (next.range.first > idx) appendColorized(text.substring(idx, next.range.first))
        when (next) {
            // The label is appended as is, so nested bold or ✓ coloring inside it is not applied.
            // The URL is used unresolved, unlike image paths.
            link -> withLink(
                LinkAnnotation.Url(
                    next.groupValues[2],
                    TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                )
            ) { append(next.groupValues[1]) }
            bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendColorized(next.groupValues[1]) }
            italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendColorized(next.groupValues[1]) }
            // Code spans skip appendColorized, so ✓ and ✗ inside backticks keep the default color.
            code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(next.groupValues[1]) }
        }
        // Scanning resumes after the match. In "see **x** and [y](u)", bold covers indices 4 to 8,
        // so idx becomes 9 and the link at 14 is found on the next pass.
        idx = next.range.last + 1
    }
}
