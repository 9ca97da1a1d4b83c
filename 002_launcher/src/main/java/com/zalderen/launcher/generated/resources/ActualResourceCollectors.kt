/*
 * Exposes one read-only map per resource kind as an extension property on Res, each keyed by
 * String and built lazily on first read. All five maps start empty, so any lookup returns null and
 * iteration yields nothing.
 */
package com.zalderen.launcher.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * Lazy runs the block once, on the first read, and later reads get that same map; the mutable map
 * is only reached through the read-only Map type.
 */
private val allDrawableResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.DrawableResource>> = lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public actual val Res.allDrawableResources: Map<String, org.jetbrains.compose.resources.DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.StringResource>> = lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public actual val Res.allStringResources: Map<String, org.jetbrains.compose.resources.StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.StringArrayResource>> = lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public actual val Res.allStringArrayResources: Map<String, org.jetbrains.compose.resources.StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.PluralStringResource>> = lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public actual val Res.allPluralStringResources: Map<String, org.jetbrains.compose.resources.PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate: Lazy<Map<String, org.jetbrains.compose.resources.FontResource>> = lazy { mutableMapOf(
) }

@ExperimentalResourceApi
public actual val Res.allFontResources: Map<String, org.jetbrains.compose.resources.FontResource> by allFontResourcesDelegate
