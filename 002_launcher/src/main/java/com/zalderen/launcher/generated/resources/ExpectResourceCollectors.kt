/*
 * Declares, as expect extension properties on Res, name-keyed maps of every drawable, string,
 * string array, plural and font resource. Each platform target must provide a matching actual for
 * all five, or the build fails, and callers must opt in to the experimental resource API.
 */
package com.zalderen.launcher.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi

/** The `expect` side of the resource collectors that ActualResourceCollectors.kt implements. */
@ExperimentalResourceApi
public expect val Res.allDrawableResources: Map<String, org.jetbrains.compose.resources.DrawableResource>

@ExperimentalResourceApi
public expect val Res.allStringResources: Map<String, org.jetbrains.compose.resources.StringResource>

@ExperimentalResourceApi
public expect val Res.allStringArrayResources: Map<String, org.jetbrains.compose.resources.StringArrayResource>

@ExperimentalResourceApi
public expect val Res.allPluralStringResources: Map<String, org.jetbrains.compose.resources.PluralStringResource>

@ExperimentalResourceApi
public expect val Res.allFontResources: Map<String, org.jetbrains.compose.resources.FontResource>
