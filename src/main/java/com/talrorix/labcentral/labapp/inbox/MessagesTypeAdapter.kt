/*
 * Reads and writes Messages for TikXml. Reading starts by handling the root element's attributes.
 * Then each child element is dispatched by tag name to a binder. The Notifications binder has its
 * own inner map, so only Notification elements inside that wrapper are parsed. Each of those is
 * handed to the Notification adapter that config supplies and appended to a per-call ValueHolder,
 * from which the Messages is built once the loop ends. Writing mirrors this: it opens the root,
 * then the wrapper, writes each notification through the same Notification adapter, and closes
 * both elements in reverse order.
 */
package com.talrorix.labcentral.labapp.inbox

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

class `Messages$$TypeAdapter` : TypeAdapter<Messages> {
    /**
     * Collects parsed values during one fromXml call; a new holder is created per call, so parses
     * never share state.
     */
    internal class ValueHolder {
        var Notifications: MutableList<Notification>? = null
    }

    /**
     * Keyed by child element name and filled once in init, then reused by every fromXml call on
     * this adapter.
     */
    private val childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()

    init {
        // The wrapper binder consumes the Notifications element itself and looks up its children
        // in the inner map below, so a Notification element outside the wrapper is not mapped
        // here.
        childElementBinders["Notifications"] = object : NestedChildElementBinder<ValueHolder>(false) {
            init {
                this.childElementBinders = HashMap()
                this.childElementBinders["Notification"] = object : ChildElementBinder<ValueHolder> {
                    @Throws(IOException::class)
                    override fun fromXml(reader: XmlReader, config: TikXmlConfig, holder: ValueHolder) {
                        // The list is created only on the first Notification, so it stays null
                        // when none is read; two Notification children give a list of two in
                        // document order.
                        if (holder.Notifications == null) {
                            holder.Notifications = ArrayList()
                        }
                        // Parsing of each entry is delegated to whatever adapter config holds for
                        // Notification, and its result is cast to that type.
                        val value = config.getTypeAdapter(Notification::class.java)
                                .fromXml(reader, config) as Notification
                        holder.Notifications!!.add(value)
                    }
                }
            }
        }

    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Messages {
        val holder = ValueHolder()

        // Root attributes are never mapped; xmlns-prefixed ones are always skipped, and others
        // throw only when exceptionOnUnreadXml is on.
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

        // Each pass handles one child element or one text run; when neither remains, the root's
        // content is finished and the loop breaks.
        do {
            if (reader.hasElement()) {
                reader.beginElement()
                val elementName = reader.nextElementName()
                val elementBinder = childElementBinders[elementName]
                if (elementBinder != null) {
                    elementBinder.fromXml(reader, config, holder)
                    // Closes the child that beginElement opened above, after the binder has read
                    // its content.
                    reader.endElement()
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        throw (IOException("Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.getPath()
                                + "' to java class. Have you annotated such a field in your java class to map this xml attribute?"
                                + " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                                )
                    } else {
                        // With strict mode off, an unmapped element and everything inside it is
                        // discarded.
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
                    // Loose text directly inside the root is dropped when not strict.
                    reader.skipTextContent()
                }
                continue
            }
            break
        } while (true)

        // No Notification element read, as with an empty or absent Notifications wrapper, gives an
        // empty list.
        return Messages(holder.Notifications ?: ArrayList())
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Messages?, elementName: String?) {
        // A null value writes nothing, not even an empty element.
        if (value == null) {
            return
        }
        // With no name given the root tag is AtlasReport; a caller nesting this object can pass
        // its own tag instead.
        if (elementName == null) {
            writer.beginElement("AtlasReport")
        } else {
            writer.beginElement(elementName)
        }


        // The wrapper is written even for an empty list, giving an empty Notifications element.
        writer.beginElement("Notifications")

        if (value.Notifications != null) {
            val notifications = value.Notifications
            val size = notifications.size ;
            for (index in 0 until size) {
                val notification = notifications[index]
                // Each entry is written under the tag Notification, in list order, by the
                // configured Notification adapter.
                config.getTypeAdapter(Notification::class.java).toXml(writer, config, notification, "Notification")
            }
        }

        // Closes Notifications, then the next call closes the root; this order must match the two
        // beginElement calls.
        writer.endElement()

        writer.endElement()
    }
}
