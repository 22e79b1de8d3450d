/*
 * Saves an editor's title and content to a record, then tells the editor on the main thread
 * whether saving succeeded.
 */
package com.lormemex.trans.activity

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EditorPayloadPersister(
    private val title: String?,
    private val normalizedContent: String?,
    private val activity: SimultaneousInterpretationActivity,
    private val recordId: String
) {
    suspend fun execute() {
        val success = Ref.BooleanRef()
        try {
            // Having nothing to save counts as success, so the editor still gets true.
            if (title.isNullOrEmpty() && normalizedContent == null) {
                success.element = true
            } else {
                // Null or empty titles are skipped, while content is saved even when empty, since
                // only null is excluded.
                if (!title.isNullOrEmpty()) {
                    activity.recordManager?.setTitle(recordId, title)
                }

                if (normalizedContent != null) {
                    activity.recordManager?.saveNoteContent(recordId, normalizedContent)
                }

                success.element = true
            }
        } catch (e: Exception) {
            println("保存编辑器内容失败: ${e.message}")
        } finally {
            // This runs even after an exception, which leaves success false, so the editor always
            // receives a result.
            withContext(Dispatchers.Main) {
                EditorPayloadSaveNotifier(activity, success).execute()
            }
        }
    }
}
