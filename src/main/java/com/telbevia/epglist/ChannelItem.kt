/*
 * Value holder for one channel: stream id, name, icon and archive flag.
 */
package com.telbevia.epglist

data class ChannelItem(
    val streamId: String,
    val name: String,
    val streamIcon: String,
    val hasArchive: Boolean,

)
