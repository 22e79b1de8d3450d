/*
 * Filters every stored record by a case-insensitive substring match on the query. It runs on the
 * IO dispatcher so that loading all records stays off the calling thread.
 */
package com.lormemex.trans.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 搜索记录
 */
suspend fun RecordManager.searchRecords(query: String): List<RecordInfo> = withContext(Dispatchers.IO) {
    val lowercaseQuery = query.lowercase()
    // A null title, notes or language pair counts as no match rather than an error.
    getAllRecordInfos().filter {
        (it.title?.lowercase()?.contains(lowercaseQuery) == true) ||
        (it.notes?.lowercase()?.contains(lowercaseQuery) == true) ||
        it.tags.any { tag -> tag.lowercase().contains(lowercaseQuery) } ||
        (it.languagePair?.lowercase()?.contains(lowercaseQuery) == true) ||
        it.type.displayName.lowercase().contains(lowercaseQuery)
    }
}
