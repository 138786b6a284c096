/*
 * Pairs an AssetBase with a map of string overrides and holds no logic.
 */
package app.ui

internal class AssetMapping(
    val base: AssetBase,
    val overrides: Map<String, String>
)
