/*
 * One listing page of categories, items and page count, defaulting to empty lists and 1.
 */
package com.xiaofeng.startv.core

data class CmsPage(
    val classes: List<VodClass> = emptyList(),
    val list: List<VodItem> = emptyList(),
    val pagecount: Int = 1
)
