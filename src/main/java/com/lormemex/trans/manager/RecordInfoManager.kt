/*
 * Keeps record infos in an in-memory list behind a lazily created singleton. Records are added,
 * retitled and removed by recordId, and readers get a snapshot copy.
 */
package com.lormemex.trans.manager

import android.content.Context
import com.lormemex.trans.data.RecordInfo

/**
 * 记录信息管理器
 */
class RecordInfoManager private constructor(private val context: Context) {
    
    private val recordInfos = mutableListOf<RecordInfo>()
    
    companion object {
        @Volatile
        private var INSTANCE: RecordInfoManager? = null
        
        fun getInstance(context: Context): RecordInfoManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RecordInfoManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Returns a copy, so callers cannot change the managed list through it.
     */
    fun getAllRecordInfos(): List<RecordInfo> = recordInfos.toList()
    
    fun createRecordInfo(title: String, recordId: String, noteType: RecordInfo.NoteType): RecordInfo {
        val recordInfo = RecordInfo(recordId, title, noteType)
        recordInfos.add(recordInfo)
        return recordInfo
    }
    
    fun setTitle(recordId: String, title: String) {
        val index = recordInfos.indexOfFirst { it.recordId == recordId }
        // Only the first matching entry is retitled, and an unknown id is ignored.
        if (index != -1) recordInfos[index] = recordInfos[index].copy(title = title)
    }
    
    fun saveNoteContent(recordId: String, content: String) {
        println("保存笔记内容: $recordId")
    }
    
    fun deleteRecordInfo(recordId: String) {
        // Removes every entry with this id, not just the first.
        recordInfos.removeAll { it.recordId == recordId }
    }
}
