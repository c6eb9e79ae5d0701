package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

/**
 * A TypeAdapter for [BatteryMonitorDetail], in the form of TikXml's generated ones, that is
 * capable of converting Java Objects from and to XML.
 */
public class `BatteryMonitorDetail$$TypeAdapter` : TypeAdapter<BatteryMonitorDetail> {
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        val binder1 = childElementBinders

        // Each <Circuit> is parsed by the Circuit adapter from the config and appended in
        // document order.
        binder1.put("Circuit", object : ChildElementBinder<ValueHolder> {
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, parentHolder: ValueHolder) {
                if (parentHolder.Circuits == null) {
                    parentHolder.Circuits = ArrayList()
                }
                parentHolder.Circuits?.add(config.getTypeAdapter(Circuit::class.java).fromXml(reader, config))
            }
        })
    }

    override fun fromXml(reader: XmlReader, config: TikXmlConfig): BatteryMonitorDetail {
        val batteryMonitorDetailHolder = ValueHolder()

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
                    currentBinder.fromXml(reader, config, batteryMonitorDetailHolder)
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
                break
            }
        }


        // Create object instance
        return BatteryMonitorDetail(
                Circuits = batteryMonitorDetailHolder.Circuits!!
        )
    }

    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: BatteryMonitorDetail?, tagName: String?) {
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("AtlasReport")
        } else {
            writer.beginElement(tagName)
        }

        // Writes all
        if (value.Circuits != null) {
            for (item in value.Circuits!!) {
                config.getTypeAdapter(Circuit::class.java).toXml(writer, config, item, "Circuit")
            }
        }
        writer.endElement()
    }

    /**
     * The list stays null until the first Circuit is read.
     */
    public class ValueHolder() {
        var Circuits: MutableList<Circuit>? = null
    }
}
