/*
 * Expands a leading tilde to the home directory.
 */
package com.r3.dr.ledgerrecover.app

fun String.resolveTildeToHomeDir(): String {
    return if (this.first().toString() == "~") {
        // Without user.home, the string stays as is.
        this.replaceFirst("~", System.getProperty("user.home") ?: "~")
    } else {
        this
    }
}
