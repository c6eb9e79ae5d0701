/*
 * Immutable value holding one action's text, compared by value.
 */
package com.talrorix.labcentral.labapp.labscheduler

data class ActionItem(
    val text: String
) {
}
