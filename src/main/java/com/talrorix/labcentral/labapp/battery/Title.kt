/*
 * Holds a Name and a Unit, each mapped by TikXml from a child element of a <Title> element.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml(name="Title")
data class Title(
        @PropertyElement(name="Name")
        var Name: String = "",
        @PropertyElement(name="Unit")
        var Unit: String = ""
)
