/*
 * Converts a Circuit to and from XML with TikXml. fromXml reads the current element's attributes
 * and children, and toXml writes a Circuit element with one Name child. While reading, the per-tag
 * binders in childElementBinders fill a mutable ValueHolder, and the Circuit is built from it only
 * after the whole body has been read. The reader must already be inside the element when fromXml
 * is called, because it starts straight with the attributes; the Name binder works the same way,
 * with fromXml opening each child before the binder runs and closing it afterwards.
 * config.exceptionOnUnreadXml() decides whether unknown attributes, elements and text throw or are
 * skipped.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

/**
 * A generated TypeAdapter for [Circuit] that is capable of converting
 * Java Objects from and to XML.
 */
public class `Circuit$$TypeAdapter` : TypeAdapter<Circuit> {
    /**
     * Maps a child tag name to the binder that reads it. The map is filled once in init and only
     * read afterwards, so a lookup for any tag other than Name returns null.
     */
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        val binder1 = childElementBinders

        binder1.put("Name", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, nameHolder: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    // Namespace declarations starting with xmlns are skipped even in strict mode;
                    // any other attribute on <Name> throws when exceptionOnUnreadXml is on.
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '$attributeName' at path ${reader.getPath()}")
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                // Runs after the attribute loop, so the reader is past every attribute when it
                // reads the text. A repeated <Name> element overwrites the earlier value, so the
                // last one wins.
                nameHolder.Name = reader.nextTextContent()
            }
        })
    }

    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Circuit {
        val circuitHolder = ValueHolder()

        // Read attributes
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '$attributeName' at path ${reader.getPath()} to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            } else {
                reader.skipAttributeValue()
            }
        }

        // Read XML body
        while (true) {
            // Loops until the reader reports neither a child element nor text, which is the end of
            // the current element's content.
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()

                val currentBinder = childElementBinders.get(tagName)
                if (currentBinder != null) {
                    // Binder was found for element
                    currentBinder.fromXml(reader, config, circuitHolder)
                    // Closes the child opened by beginElement above, so the loop resumes at the
                    // next sibling.
                    reader.endElement()
                } else {
                    // Exception needs only to be thrown, if no binder has been found
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <$tagName> at path '${reader.getPath()}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    } else {
                        // Lenient mode discards the unknown element with its whole subtree; for
                        // example, <Extra><A/></Extra> is skipped in one call.
                        reader.skipRemainingElement()
                    }
                }

            } else if (reader.hasTextContent()) {
                // Trying to map xml element's text content to some java field
                if (config.exceptionOnUnreadXml()) {
                    throw IOException("Could not map the xml element's text content at path '${reader.getPath()} to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    reader.skipTextContent()
                }
            } else {
                break
            }
        }


        // Create object instance
        return Circuit(
                Name = circuitHolder.Name!!
        )
    }

    /**
     * A null value writes nothing, not even an empty element. A non-null tagName replaces the
     * default element name Circuit.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Circuit?, tagName: String?) {
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("Circuit")
        } else {
            writer.beginElement(tagName)
        }

        // Writes all
        if (value.Name != null ) {
            writer.beginElement("Name")
            if (value.Name != null) writer.textContent(value.Name!!)
            writer.endElement()

        }
        // Closes the outer element, after the Name child has been closed.
        writer.endElement()
    }

    /**
     * Collects field values during one parse. The field is nullable so that a missing element can
     * be told apart from an empty one.
     */
    public class ValueHolder() {
        var Name: String? = null
    }
}
