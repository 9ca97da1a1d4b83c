package com.zalderen.launcher.core

/**
 * Hardcoded content paths and link defaults.
 */
object Branding {
    // Repository for launcher content (patchnotes, docs, rules, patreon)
    const val CONTENT_REPO = "content-owner/launcher-content"

    // Content file names
    const val PATCH_NOTES_FILE = "patchnotes.md"
    /**
     * These names sit in CONTENT_REPO and must match its files exactly, extension included;
     * renaming one side without the other means that content is no longer found.
     */
    const val DOCS_FILE = "docs.md"
    const val RULES_FILE = "rules.md"
    const val PATREON_FILE = "patreon.md"

    // Key used to look up the Patreon URL
    const val PATREON_LINK_KEY = "patreon"

    // Fallback Patreon URL
    const val DEFAULT_PATREON_URL = "https://www.patreon.com/your-page"

    // Content folder for announcements
    const val ANNOUNCEMENT_DIR = "announcements"

    // Key used to look up the Discord invite URL
    const val DISCORD_LINK_KEY = "discord"
    // Key used to look up the website URL
    const val WEBSITE_LINK_KEY = "website"

    // Fallback Discord invite
    const val DEFAULT_DISCORD_INVITE = "https://discord.gg/your-invite-code"
}
