package com.lormemex.trans.manager

import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 创建记录信息
 */
suspend fun RecordManager.createRecordInfo(title: String, noteType: NoteType): RecordInfo =
    withContext(Dispatchers.IO) {
        val recordInfo = RecordInfo(
            recordId = UUID.randomUUID().toString(),
            title = title,
            type = noteType
        )
        // If folder creation or saving throws, the record is never added to the cache.
        createFoldersForRecord(recordInfo.recordId)
        saveRecordInfo(recordInfo)
        recordInfosCache[recordInfo.recordId] = recordInfo
        Log.d("RecordManager", "创建记录信息: ${recordInfo.recordId}, 类型: ${noteType.displayName}")
        recordInfo
    }
