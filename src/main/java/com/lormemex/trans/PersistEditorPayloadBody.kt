/*
 * Saves an editor's title and content through the record manager, then reports the outcome to the
 * editor web view on the main dispatcher.
 */
package com.lormemex.trans

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveTranslationActivity.persistEditorPayloadBody(
            title: String?,
            normalizedContent: String?,
            recordId: String
        ) {
            // Read by the finally block; it stays false only when a save step throws.
            var success = false
            try {
                // 如果没有有效数据，直接返回成功
                if (title.isNullOrEmpty() && normalizedContent == null) {
                    success = true
                    // The finally block still runs, so the editor is told the save succeeded.
                    return
                }
                
                // 保存标题
                if (!title.isNullOrEmpty()) {
                    // With a null recordManager, both saves are skipped, yet success is still
                    // reported.
                    recordManager?.setTitle(recordId, title)
                }
                
                // 保存内容
                if (normalizedContent != null) {
                    recordManager?.saveNoteContent(recordId, normalizedContent)
                }
                
                success = true
            } catch (e: Exception) {
                println("保存编辑器内容失败: ${e.message}")
            } finally {
                // 在主线程上通知保存结果
                withContext(Dispatchers.Main) {
                    editorWebView.notifySaveComplete(success)
                }
            }
        }
