package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

/**
 * One channel of a battery test Cell. Defaults are never used when reading; Title and Value are
 * both required.
 */
@Xml(name="Channel")
data class Channel(
        @PropertyElement(name="Title")
        var Title: String = "",
        @PropertyElement(name="Value")
        var Value: String = ""
)
