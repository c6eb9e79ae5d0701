/*
 * Maps an AtlasReport root to the Notification entries nested under its Notifications wrapper
 * element.
 */
package com.talrorix.labcentral.labapp.inbox

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.Xml

@Xml(name="AtlasReport")
data class Messages (
        @Element @Path("Notifications")
        var Notifications: List<Notification>
)
