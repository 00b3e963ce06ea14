/*
 * Named group of live channels, kept in the order given.
 */
package com.xiaofeng.startv.core

data class LiveGroup(val name: String, val channels: List<Channel>)
