/*
 * Holds the single Name string that TikXml maps from the <Name> child of a <Circuit> element.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml(name="Circuit")
data class Circuit(
        @PropertyElement(name="Name")
        var Name: String = ""
)
