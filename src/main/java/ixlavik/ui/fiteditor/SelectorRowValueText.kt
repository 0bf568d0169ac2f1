/*
 * Renders any value with toString; a null value becomes the text "null".
 */
package ixlavik.ui.fiteditor

private object SelectorRowValueText : (Any?)->String{
    override fun invoke(value: Any?): String = value.toString()
}
