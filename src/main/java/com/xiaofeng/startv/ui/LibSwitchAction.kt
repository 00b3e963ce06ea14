/*
 * A click action that makes the given library active in Store by its api. It then rebuilds the
 * library row and reloads the home content.
 */
package com.xiaofeng.startv.ui

import android.widget.LinearLayout
import com.xiaofeng.startv.core.Library
import com.xiaofeng.startv.core.Store

/** 切换影视库行点击：设为活动库并重建 libRow + 重载 */
internal class LibSwitchAction(
    private val library: Library,
    private val activity: HomeActivity,
    private val row: LinearLayout
) : () -> Unit {
    override fun invoke() {
        Store.setActiveLibrary(library.api)
        activity.buildLibRow(row)
        activity.reloadHome()
    }
}
