package com.lormemex.trans.manager

import android.util.Log
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更新记录信息
 */
suspend fun RecordManager.updateRecordInfo(recordInfo: RecordInfo) {
    withContext(Dispatchers.IO) {
        // modifiedAt is stamped on a copy; the caller's object keeps its old value.
        val updated = recordInfo.copy(modifiedAt = Date())
        saveRecordInfo(updated)
        recordInfosCache[recordInfo.recordId] = updated
        Log.d("RecordManager", "更新记录信息: ${recordInfo.recordId}")
    }
}
