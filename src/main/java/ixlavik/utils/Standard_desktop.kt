/*
 * Writes a tag-prefixed line to standard error as "tag: line".
 */
package ixlavik.utils

fun printlnErr(tag: String, line: String) {
    System.err.println("$tag: $line")
}
