/*
 * Lists the note categories, each pairing a stored string value with a Chinese display name.
 */
package com.lormemex.trans.manager

/**
 * 笔记类型枚举
 */
enum class NoteType(val value: String, val displayName: String) {
    NOTE("note", "笔记"),
    TRANSLATION("translation", "翻译"),
    RECOGNITION("recognition", "识别")
}
