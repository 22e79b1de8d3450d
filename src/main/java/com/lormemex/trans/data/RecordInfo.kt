/*
 * One record's metadata: fixed id and type, a nullable reassignable title, and zero duration and
 * current time by default.
 */
package com.lormemex.trans.data

import java.util.Date

/**
 * 数据模型类
 */

data class RecordInfo(
    val recordId: String,
    var title: String? = null,
    val noteType: NoteType,
    val totalDuration: Double = 0.0,
    val createdAt: Date = Date()
) {
    enum class NoteType {
        NOTE,           // 笔记
        SIMULTANEOUS,   // 同传
        LIVE           // 直播
    }
}
