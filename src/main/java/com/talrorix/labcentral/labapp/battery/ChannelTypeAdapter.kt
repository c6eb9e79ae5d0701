/*
 * Turns a Channel element, holding a Title and a Value as text, into a Channel and back. The
 * caller has already entered the element and read its name, and closes the element afterwards. The
 * body loop looks up each child tag in the binder map built in init, and the two binders store
 * their text in a ValueHolder. Channel is built only at the end, from Title and Value together, so
 * the defaults in its constructor play no part here. Writing emits Title, then Value, inside one
 * element.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

/**
 * A TypeAdapter for [Channel], in the form of TikXml's generated ones, that is capable of
 * converting Java Objects from and to XML.
 */
public class `Channel$$TypeAdapter` : TypeAdapter<Channel> {
    /**
     * Only "Title" and "Value" are put, so any other child tag counts as unread XML.
     */
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        val binder1 = childElementBinders

        // Input order does not matter: <Value> may come before <Title>, because each lands in its
        // own holder field.
        binder1.put("Title", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, nameHolder: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    // Same rule as for the Channel element's own attributes: an xmlns-prefixed
                    // attribute is always skipped, and any other fails the read only when
                    // exceptionOnUnreadXml is on.
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '$attributeName' at path ${reader.getPath()}")
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                // A repeated <Title> overwrites the earlier value.
                nameHolder.Title = reader.nextTextContent()
            }
        })
        binder1.put("Value", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, nameHolder: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '$attributeName' at path ${reader.getPath()}")
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                // The value stays text; callers convert it.
                nameHolder.Value = reader.nextTextContent()
            }
        })
    }

    /**
     * With <Channel><Title>Voltage</Title><Value>3.7</Value></Channel> both binders run and the
     * result is Channel("Voltage", "3.7"). If either child is missing, the final !! throws, so a
     * half-filled Channel is never returned. With exceptionOnUnreadXml on, an extra attribute, an
     * extra child or loose text throws IOException before that point.
     */
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Channel {
        val channelHolder = ValueHolder()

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
            if (reader.hasElement()) {
                reader.beginElement()
                val tagName = reader.nextElementName()

                // A null binder means a tag other than Title or Value.
                val currentBinder = childElementBinders.get(tagName)
                if (currentBinder != null) {
                    // Binder was found for element
                    currentBinder.fromXml(reader, config, channelHolder)
                    reader.endElement()
                } else {
                    // Exception needs only to be thrown, if no binder has been found
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <$tagName> at path '${reader.getPath()}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    } else {
                        // Lenient mode drops the unknown child, and the loop goes on with what
                        // follows it.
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
                // No child element or text is left, so the Channel's body is done.
                break
            }
        }


        // Create object instance
        return Channel(
                Title = channelHolder.Title!!,
                Value = channelHolder.Value!!
        )
    }

    /**
     * A null value writes nothing. A parent passes its own tag, as the Cell adapter passes
     * "Channel"; without one, "Channel" is used.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Channel?, tagName: String?) {
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("Channel")
        } else {
            writer.beginElement(tagName)
        }

        // Writes all
        if (value.Title != null ) {
            // Title is always written first, then Value; reading accepts either order.
            writer.beginElement("Title")
            if (value.Title != null) writer.textContent(value.Title!!)
            writer.endElement()

        }
        if (value.Value != null ) {
            writer.beginElement("Value")
            if (value.Value != null) writer.textContent(value.Value!!)
            writer.endElement()

        }
        writer.endElement()
    }

    /**
     * Null marks a field not yet read.
     */
    public class ValueHolder() {
        /**
         * Both start null; the !! at the end of fromXml turns a field that is still null into an
         * exception.
         */
        var Title: String? = null
        var Value: String? = null
    }
}
