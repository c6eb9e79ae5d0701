/*
 * Turns a Cell element into a Cell and back. Reading starts after the caller has entered the
 * element and read its name, and the caller closes the element afterwards, as the
 * BatteryMonitorDetail adapter does for its Circuit children. The body loop hands each child tag
 * to a binder from the map built in init. The binders fill a ValueHolder, because a Cell can only
 * be built once its Name and all its Channels are known. Writing emits the element, then its Name,
 * then one Channel element per list item.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

/**
 * A TypeAdapter for [Cell], in the form of TikXml's generated ones, that is capable of
 * converting Java Objects from and to XML.
 */
public class `Cell$$TypeAdapter` : TypeAdapter<Cell> {
    /**
     * Keyed by child tag name; filled once in init and only looked up afterwards, so one adapter
     * instance serves every Cell it reads.
     */
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        val binder1 = childElementBinders

        // Takes the text of the Name child: with <Name>T1</Name> the holder's Name becomes "T1".
        binder1.put("Name", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, nameHolder: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    // Attributes on <Name> are not mapped. With exceptionOnUnreadXml on, any
                    // attribute not starting with xmlns fails the read; otherwise each is skipped.
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException("Unread attribute '$attributeName' at path ${reader.getPath()}")
                    } else {
                        reader.skipAttributeValue()
                    }
                }
                // A repeated <Name> overwrites the earlier value.
                nameHolder.Name = reader.nextTextContent()
            }
        })
        // Each <Channel> is parsed by the Channel adapter from the config and appended in
        // document order.
        binder1.put("Channel", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, parentHolder: ValueHolder) {
                if (parentHolder.Channels == null) {
                    parentHolder.Channels = ArrayList()
                }
                // The Channel adapter reads the whole Channel element's body; the loop in this
                // adapter's fromXml then closes it with endElement.
                parentHolder.Channels?.add(config.getTypeAdapter(Channel::class.java).fromXml(reader, config))
            }
        })
    }

    /**
     * Child order does not matter, but a missing Name or a Cell with no Channel makes the final !!
     * throw. Example: <Cell><Name>T1</Name><Channel>…</Channel><Channel>…</Channel></Cell> gives
     * Cell("T1", two channels in document order).
     */
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): Cell {
        val cellHolder = ValueHolder()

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

                val currentBinder = childElementBinders.get(tagName)
                if (currentBinder != null) {
                    // Binder was found for element
                    currentBinder.fromXml(reader, config, cellHolder)
                    // Closes the child the binder just read, so the next pass starts at its
                    // following sibling.
                    reader.endElement()
                } else {
                    // Exception needs only to be thrown, if no binder has been found
                    if (config.exceptionOnUnreadXml()) {
                        throw IOException("Could not map the xml element with the tag name <$tagName> at path '${reader.getPath()}' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                    } else {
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
                // No child element or text is left, so the Cell's body is done.
                break
            }
        }


        // Create object instance
        return Cell(
                Name = cellHolder.Name!!,
                Channels = cellHolder.Channels!!
        )
    }

    /**
     * A null value writes nothing, not even an empty element. A parent may pass its own tag name;
     * otherwise "Cell" is used.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: Cell?, tagName: String?) {
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("Cell")
        } else {
            writer.beginElement(tagName)
        }

        // Writes all
        if (value.Name != null ) {
            writer.beginElement("Name")
            if (value.Name != null) writer.textContent(value.Name!!)
            writer.endElement()

        }
        // Each channel is written under the tag "Channel", the same key the reading binder is
        // registered under.
        if (value.Channels != null) {
            for (item in value.Channels!!) {
                config.getTypeAdapter(Channel::class.java).toXml(writer, config, item, "Channel")
            }
        }
        writer.endElement()
    }

    /**
     * Name starts null and the list stays null until the first Channel is read.
     */
    public class ValueHolder() {
        /**
         * Nullable here, unlike in Cell, so a field that was never read can be detected by the
         * final check.
         */
        var Name: String? = null
        var Channels: MutableList<Channel>? = null
    }
}
