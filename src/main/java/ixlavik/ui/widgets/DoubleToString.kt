/*
 * Exposes Double::toString as a singleton function object by delegation, mapping 2.5 to "2.5".
 */
package ixlavik.ui.widgets

internal object DoubleToString : (Double)->String by Double::toString
