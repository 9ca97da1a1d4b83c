/*
 * Both methods prepend the same fixed folder prefix, so path a/b.png becomes
 * composeResources/com.zalderen.launcher.generated.resources/a/b.png before the library call.
 */
package com.zalderen.launcher.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.zalderen.launcher.generated.resources/" + path)

  @ExperimentalResourceApi
  public fun getUri(path: String): String = getResourceUri("composeResources/com.zalderen.launcher.generated.resources/" + path)

  public object drawable
  public object string
  public object array
  public object plurals
  public object font
}
