// Stand-in for the XML library's kotlinx-io module (not served by the registries): readers and
// writers over kotlinx-io sources and sinks, built on the served core module's generic parser
// and writer.
package nl.adaptivity.xmlutil.core.kxio

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asInputStream
import kotlinx.io.writeString
import nl.adaptivity.xmlutil.IXmlStreaming
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.XmlReader
import nl.adaptivity.xmlutil.XmlWriter
import nl.adaptivity.xmlutil.core.KtXmlWriter

/** Creates a generic (platform-independent) reader of the UTF-8 text in [source]. */
fun IXmlStreaming.newGenericReader(source: Source): XmlReader =
    newGenericReader(source.asInputStream().reader(Charsets.UTF_8))

/** Creates a generic (platform-independent) writer that writes its text to [target]. */
fun IXmlStreaming.newGenericWriter(
    target: Sink,
    repairNamespaces: Boolean = false,
    xmlDeclMode: XmlDeclMode = XmlDeclMode.None
): XmlWriter = KtXmlWriter(SinkAppendable(target), repairNamespaces, xmlDeclMode)

private class SinkAppendable(private val sink: Sink) : Appendable {
    override fun append(csq: CharSequence?): Appendable = apply { sink.writeString(csq.toString()) }
    override fun append(csq: CharSequence?, start: Int, end: Int): Appendable =
        append(csq.toString().subSequence(start, end))
    override fun append(c: Char): Appendable = append(c.toString())
}
