/*
 * Data holder pairing a play line's name with its ordered episode list.
 */
package com.xiaofeng.startv.core

data class PlayLine(val name: String, val episodes: List<Episode>)
