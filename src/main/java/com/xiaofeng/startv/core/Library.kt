/*
 * A content source whose key is its api string; type defaults to 1.
 */
package com.xiaofeng.startv.core

data class Library(val name: String, val api: String, val type: Int = 1) { val key: String get() = api }
