/*
 * Deletes the given library from Store by its api value, then redraws the settings library list.
 */
package com.xiaofeng.startv.ui

import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.Store

/** 删除某媒体库。 */
class LibraryRemoveAction(private val lib: Library, private val activity: SettingActivity) : Function0<Unit> {
    override fun invoke() {
        Store.removeLibrary(lib.api); activity.renderLib()
    }
}
