/*
 * One playable channel; logo and group default to empty strings.
 */
package com.xiaofeng.startv.core

data class Channel(
    val name: String,
    val url: String,
    val logo: String = "",
    val group: String = ""
)
