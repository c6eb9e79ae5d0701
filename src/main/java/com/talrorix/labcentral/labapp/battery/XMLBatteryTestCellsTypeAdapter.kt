/*
 * Reads and writes an AtlasReport element and maps it to an XMLBatteryTestCells, whose Cell and
 * Title items sit inside nested wrapper elements. Reading descends through a chain of binders,
 * BatteryMonitor then TestCells then Titles. Each level keeps its own tag-to-binder map, and every
 * level adds to one shared ValueHolder. Each Cell and Title item is parsed by the type adapter
 * that config returns for its class, so this adapter only collects the results into lists. toXml
 * rebuilds the same nesting, writing the Cells before the Titles wrapper, and closes four elements
 * in reverse order.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

/**
 * A generated TypeAdapter for [XMLBatteryTestCells] that is capable of converting
 * Java Objects from and to XML.
 */
public class `XMLBatteryTestCells$$TypeAdapter` : TypeAdapter<XMLBatteryTestCells> {
    /**
     * Holds only the top-level BatteryMonitor binder; deeper tags are reached through the nested
     * binders' own maps.
     */
    private val childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        val binder1 = childElementBinders

        // Each NestedChildElementBinder gets a fresh map in its init block and registers binders
        // for its direct children only. A tag is therefore matched only at the level where it is
        // registered: a <Cell> placed directly under BatteryMonitor has no binder there.
        binder1.put("BatteryMonitor", object : NestedChildElementBinder<ValueHolder>(false) {
            init {
                childElementBinders = HashMap()
                
                val binder2 = childElementBinders

                binder2.put("TestCells", object : NestedChildElementBinder<ValueHolder>(false) {
                    init {
                        childElementBinders = HashMap()
                        
                        val binder3 = childElementBinders

                        binder3.put("Cell", object : ChildElementBinder<ValueHolder> {
                            override fun fromXml(reader: XmlReader, config: TikXmlConfig, parentHolder: ValueHolder) {
                                // The list is created on the first <Cell>, and each later <Cell>
                                // appends to it, so document order is kept; three Cell elements
                                // give a list of size three.
                                if (parentHolder.Cells == null) {
                                    parentHolder.Cells = ArrayList()
                                }
                                // The item adapter is fetched from config for every element. It
                                // receives the reader already inside the <Cell> element, the same
                                // way the root fromXml is entered.
                                parentHolder.Cells?.add(config.getTypeAdapter(Cell::class.java).fromXml(reader, config))
                            }
                        })

                        // Titles is registered beside Cell inside TestCells, so Title items are
                        // read only from BatteryMonitor/TestCells/Titles/Title.
                        binder3.put("Titles", object : NestedChildElementBinder<ValueHolder>(false) {
                            init {
                                childElementBinders = HashMap()
                                
                                val binder4 = childElementBinders

                                binder4.put("Title", object : ChildElementBinder<ValueHolder> {
                                    override fun fromXml(reader: XmlReader, config: TikXmlConfig, parentHolder: ValueHolder) {
                                        if (parentHolder.Titles == null) {
                                            parentHolder.Titles = ArrayList()
                                        }
                                        // Uses the same create-then-append steps as Cells. A
                                        // <Titles> wrapper with no <Title> children leaves the
                                        // list null.
                                        parentHolder.Titles?.add(config.getTypeAdapter(Title::class.java).fromXml(reader, config))
                                    }
                                })
                            }
                        })
                    }
                })
            }
        })
    }

    /**
     * Example:
     * <AtlasReport><BatteryMonitor><TestCells><Cell>…</Cell><Titles><Title>…</Title></Titles></TestCells></BatteryMonitor></AtlasReport>
     * fills both lists with one item each.
     */
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): XMLBatteryTestCells {
        val xMLBatteryTestCellsHolder = ValueHolder()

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

                // Only BatteryMonitor is registered at this level, so any other top-level child of
                // the root counts as unread XML.
                val currentBinder = childElementBinders.get(tagName)
                if (currentBinder != null) {
                    // Binder was found for element
                    currentBinder.fromXml(reader, config, xMLBatteryTestCellsHolder)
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
        return XMLBatteryTestCells(
                Titles = xMLBatteryTestCellsHolder.Titles!!,
                Cells = xMLBatteryTestCellsHolder.Cells!!
        )
    }

    /**
     * The BatteryMonitor, TestCells and Titles wrappers are written even when both lists are
     * empty.
     */
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: XMLBatteryTestCells?, tagName: String?) {
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("AtlasReport")
        } else {
            writer.beginElement(tagName)
        }

        // Writes all

        writer.beginElement("BatteryMonitor")
        // Cells are written directly inside TestCells, each under the tag name Cell, and the
        // Titles wrapper follows them. The reader accepts either order, because it matches by tag.
        writer.beginElement("TestCells")
        if (value.Cells != null) {
            for (item in value.Cells!!) {
                config.getTypeAdapter(Cell::class.java).toXml(writer, config, item, "Cell")
            }
        }

        writer.beginElement("Titles")
        if (value.Titles != null) {
            for (item in value.Titles!!) {
                config.getTypeAdapter(Title::class.java).toXml(writer, config, item, "Title")
            }
        }
        writer.endElement() // Of Titles
        writer.endElement() // Of TestCells
        // Closes BatteryMonitor, and the next call closes the root element; the four endElement
        // calls must match the four beginElement calls for the output to stay balanced.
        writer.endElement() 
        writer.endElement() 
    }

    /**
     * Shared by all nested binders during one fromXml call. Each call makes a new holder, so list
     * state does not carry over between documents.
     */
    public class ValueHolder() {
        var Cells: MutableList<Cell>? = null
        var Titles: MutableList<Title>? = null
    }
}
