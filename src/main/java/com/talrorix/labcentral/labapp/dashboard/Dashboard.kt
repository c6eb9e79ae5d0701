/*
 * Plain mutable holder of an optional integer Id and optional name.
 */
package com.talrorix.labcentral.labapp.dashboard

data class Dashboard (
        var Id:Int? = null,
        var _name:String? = null
)
