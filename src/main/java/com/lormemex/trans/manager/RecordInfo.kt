package com.lormemex.trans.manager

import java.util.Date

/**
 * 记录信息数据类
 */
data class RecordInfo(
    val recordId: String,
    var title: String? = null,
    val createdAt: Date = Date(),
    var updatedAt: Date = Date(),
    var totalDuration: Long = 0,
    var audioFileCount: Int = 0,
    var imageFileCount: Int = 0,
    var recordSize: Long = 0,
    var status: RecordStatus = RecordStatus.ACTIVE,
    var type: NoteType = NoteType.NOTE,
    var notes: String? = null,
    var tags: List<String> = ArrayList(),
    var languagePair: String? = null
)
