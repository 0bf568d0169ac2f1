/*
 * Same toString rendering as SelectorRowValueText; null yields the text "null".
 */
package ixlavik.ui.fiteditor

private object SelectorValueText : (Any?)->String{
    override fun invoke(value: Any?): String = value.toString()
}
