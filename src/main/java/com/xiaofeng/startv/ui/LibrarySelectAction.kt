/*
 * Makes the given library active in Store by its api value, then redraws the settings library
 * list.
 */
package com.xiaofeng.startv.ui

import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.Store

/** 选中某媒体库：激活它。 */
class LibrarySelectAction(private val lib: Library, private val activity: SettingActivity) : Function0<Unit> {
    override fun invoke() {
        Store.setActiveLibrary(lib.api); activity.renderLib()
    }
}
