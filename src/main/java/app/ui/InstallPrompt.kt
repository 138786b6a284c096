/*
 * Pairs a button's text with its accompanying hint for an install prompt.
 */
package app.ui

data class InstallPrompt(val button: String, val hint: String)
