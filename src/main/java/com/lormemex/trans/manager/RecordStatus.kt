/*
 * Each status pairs a stored value with a Chinese display label.
 */
package com.lormemex.trans.manager

/**
 * 记录状态
 */
enum class RecordStatus(val value: String, val displayName: String) {
    ACTIVE("active", "活跃"),
    COMPLETED("completed", "已完成"),
    ARCHIVED("archived", "已归档"),
    DELETED("deleted", "已删除")
}
