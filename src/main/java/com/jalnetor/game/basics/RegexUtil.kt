/*
 * Shared patterns for runs of line breaks and runs of whitespace.
 */
package com.jalnetor.game.basics

import kotlin.text.Regex

object RegexUtil {
    val CRLF = Regex("[\r\n]+")
    val spaces = Regex("\\s+")
}
