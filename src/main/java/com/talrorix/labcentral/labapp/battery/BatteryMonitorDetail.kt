package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Xml

/**
 * The reply of "RefreshDashReport BatteryInfo_<test>": the Circuit elements directly under the
 * root. Reading requires at least one Circuit.
 */
@Xml(name="AtlasReport")
data class BatteryMonitorDetail(
        @Element var Circuits: MutableList<Circuit>
)
