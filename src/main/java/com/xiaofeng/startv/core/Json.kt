/*
 * Holds a single shared Gson instance for JSON conversion.
 */
package com.xiaofeng.startv.core

import com.google.gson.Gson

object Json { val gson: Gson = Gson() }
