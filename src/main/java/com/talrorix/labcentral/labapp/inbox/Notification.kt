/*
 * Binds a Notification element's Status child text to a string, empty by default.
 */
package com.talrorix.labcentral.labapp.inbox

import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml(name="Notification")
data class Notification (
        @PropertyElement(name="Status")
        var Status:String = ""
)
