/*
 * Represents an AtlasReport root whose Title and Cell lists TikXml reads from elements nested
 * under BatteryMonitor/TestCells.
 */
package com.talrorix.labcentral.labapp.battery

import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.Xml

@Xml(name="AtlasReport")
data class XMLBatteryTestCells(
        @Element @Path("BatteryMonitor/TestCells/Titles") var Titles: MutableList<Title>,
        @Element @Path("BatteryMonitor/TestCells") var Cells: MutableList<Cell>
)
