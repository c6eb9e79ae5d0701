/*
 * Converts one Notification to and from XML for TikXml; the Messages adapter looks this adapter up
 * for each entry. Reading first handles the element's attributes. It then walks the child
 * elements, passing Status to a binder that stores its text in a per-call ValueHolder. Unknown
 * elements and loose text either throw or are skipped, depending on exceptionOnUnreadXml. Writing
 * emits the element with a single Status child.
 */
package com.talrorix.labcentral.labapp.inbox

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

class `Notification$$TypeAdapter` : TypeAdapter<Notification> {
    /**
     * Status stays null until a Status element is read; if several appear, the last one read wins.
     */
    internal class ValueHolder {
        var Status: String? = null
    }

    private val childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()

    init {
        // Runs after the loop in fromXml has opened the Status element and read its name; the
        // caller closes it with endElement afterwards.
        childElementBinders["Status"] = object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, holder: ValueHolder) {
                // Attributes on Status follow the same rule as on Notification: xmlns-prefixed
                // ones are skipped, and others throw only in strict mode, with a shorter message.
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '" + attributeName + "' at path " + reader.getPath())
                    }
                    reader.skipAttributeValue()
                }

                // The element's text becomes the status, e.g. a Status element containing Done
                // stores "Done".
                holder.Status = reader.nextTextContent()
            }
        }
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Notification {
        val holder = ValueHolder()

        // Attributes on the Notification element itself are never mapped, only skipped or
        // rejected.
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw (IOException("Could not map the xml attribute with the name '" + attributeName
                        + "' at path " + reader.getPath()
                        + " to java class. Have you annotated such a field in your java class to map this xml attribute?"
                        + " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                        )
            }
            reader.skipAttributeValue()
        }

        // One child element or text run per pass; the loop ends when the Notification element has
        // no more content.
        do {
            if (reader.hasElement()) {
                reader.beginElement()
                val elementName = reader.nextElementName()
                val elementBinder = childElementBinders[elementName]
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, holder)
                    reader.endElement()
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw (IOException("Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.getPath()
                                + "' to java class. Have you annotated such a field in your java class to map this xml attribute?"
                                + " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                                )
                    } else {
                        // A non-strict config drops unknown child elements whole.
                        reader.skipRemainingElement()
                    }
                }
                continue

            } else if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw (IOException("Could not map the xml element's text content at path '" + reader.getPath()
                            + " to java class. Have you annotated such a field in your java class to map the xml element's text content?"
                            + " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                            )
                } else {
                    // Text lying directly inside Notification, outside Status, is discarded when
                    // not strict.
                    reader.skipTextContent()
                }
                continue
            }

            break
        } while (true)

        // A missing Status element gives the data class's empty-string default.
        return Notification(holder.Status ?: "")
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Notification?, elementName: String?) {
        // Null writes nothing.
        if (value == null) {
            return
        }
        // Falls back to the tag Notification when the caller gives no name; the Messages adapter
        // passes that same name anyway.
        if (elementName == null) {
            writer.beginElement("Notification")
        } else {
            writer.beginElement(elementName)
        }

        if (value.Status != null) {
            // Status is a non-null string, so the child is written even when empty; the default ""
            // gives an empty Status element.
            writer.beginElement("Status")
            if (value.Status != null) {
                writer.textContent(value.Status)
            }
            writer.endElement()
        }

        // Closes the Notification element opened above.
        writer.endElement()
    }
}
