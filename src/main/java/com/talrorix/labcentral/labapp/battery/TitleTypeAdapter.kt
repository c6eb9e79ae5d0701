/*
 * Converts a Title to and from XML with TikXml, reading the <Name> and <Unit> children into a
 * ValueHolder and then building the Title from it. fromXml first consumes the current element's
 * attributes, then sends each child element by tag name to a binder from childElementBinders. The
 * Title is created only after the element's content is exhausted. On read, both children are
 * required and may come in any order, while toXml writes Unit before Name.
 * config.exceptionOnUnreadXml() decides whether unmapped attributes, elements and text throw or
 * are skipped.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

/**
 * A generated TypeAdapter for [Title] that is capable of converting
 * Java Objects from and to XML.
 */
public class `Title$$TypeAdapter` : TypeAdapter<Title> {
    /**
     * Tag-name-to-binder lookup, filled once in init. Only Unit and Name have entries.
     */
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        val binder1 = childElementBinders

        // The Unit and Name binders differ only in the holder field they set. Registration order
        // has no effect, because lookup is by tag name.
        binder1.put("Unit", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, nameHolder: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '$attributeName' at path ${reader.getPath()}")
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                // A repeated <Unit> replaces the earlier value.
                nameHolder.Unit = reader.nextTextContent()
            }
        })
        binder1.put("Name", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, nameHolder: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '$attributeName' at path ${reader.getPath()}")
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                nameHolder.Name = reader.nextTextContent()
            }
        })
    }

    /**
     * Example: <Title><Name>X</Name><Unit>Y</Unit></Title> yields Title(Name = "X", Unit = "Y"),
     * and swapping the two children gives the same result.
     */
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Title {
        val titleHolder = ValueHolder()

        // Read attributes
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            // xmlns attributes are skipped even in strict mode, so namespace declarations on the
            // element never cause a failure here.
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException("Could not map the xml attribute with the name '$attributeName' at path ${reader.getPath()} to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
            } else {
                reader.skipAttributeValue()
            }
        }

        // Read XML body
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()

                // The lookup is case-sensitive because it uses a plain HashMap key, so <name>
                // finds no binder and is treated as unknown.
                val currentBinder = childElementBinders.get(tagName)
                if (currentBinder != null) {
                    // Binder was found for element
                    currentBinder.fromXml(reader, config, titleHolder)
                    reader.endElement()
                } else {
                    // Exception needs only to be thrown, if no binder has been found
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <$tagName> at path '${reader.getPath()}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    } else {
                        // Skips the unknown element together with all of its descendants, keeping
                        // the reader aligned for the next sibling.
                        reader.skipRemainingElement()
                    }
                }

            } else if (reader.hasTextContent()) {
                // Trying to map xml element's text content to some java field
                if (config.exceptionOnUnreadXml()) {
                    // Text that sits directly inside <Title>, outside any child element, has no
                    // mapped field.
                    throw IOException("Could not map the xml element's text content at path '${reader.getPath()} to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                } else {
                    reader.skipTextContent()
                }
            } else {
                break
            }
        }


        // Create object instance
        return Title(
                Name = titleHolder.Name!!,
                Unit = titleHolder.Unit!!
        )
    }

    /**
     * A null value writes nothing. A non-null tagName replaces the default Title element name; the
     * report adapter passes "Title" when it writes list items.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Title?, tagName: String?) {
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("Title")
        } else {
            writer.beginElement(tagName)
        }

        // Writes all
        if (value.Unit != null ) {
            writer.beginElement("Unit")
            if (value.Unit != null) writer.textContent(value.Unit!!)
            writer.endElement()

        }
        if (value.Name != null ) {
            writer.beginElement("Name")
            if (value.Name != null) writer.textContent(value.Name!!)
            writer.endElement()

        }
        // Closes the outer element after both children have been closed.
        writer.endElement()
    }

    /**
     * Per-parse collector. Fields stay null until their element is read, which is what the !!
     * checks above depend on.
     */
    public class ValueHolder() {
        var Name: String? = null
        var Unit: String? = null
    }
}
