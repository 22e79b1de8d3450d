/*
 * Closes out a record at session end by saving the activity's elapsed seconds as its duration,
 * then marking it completed.
 */
package com.lormemex.trans.activity

import com.lormemex.trans.manager.RecordStatus

class ConfirmEndSessionUpdater(
    private val activity: SimultaneousInterpretationActivity,
    private val recordId: String
) {
    suspend fun execute() {
        activity.recordManager?.updateRecordDuration(recordId, activity.elapsedTimeSeconds)
        activity.recordManager?.updateRecordStatus(recordId, RecordStatus.COMPLETED)
    }
}
