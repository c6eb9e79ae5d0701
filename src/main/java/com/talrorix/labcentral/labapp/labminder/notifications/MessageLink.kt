/*
 * Immutable pair of display text and a link, compared by value.
 */
package com.talrorix.labcentral.labapp.labminder.notifications

data class MessageLink(val text: String, val link: String) {
}
