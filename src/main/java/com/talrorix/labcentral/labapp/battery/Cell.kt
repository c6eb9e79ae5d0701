package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

/**
 * One battery test of the monitor. Reading requires a Name and at least one Channel.
 */
@Xml(name="Cell")
data class Cell(
        @PropertyElement(name="Name")
        var Name: String,
        @Element var Channels: MutableList<Channel>
)
