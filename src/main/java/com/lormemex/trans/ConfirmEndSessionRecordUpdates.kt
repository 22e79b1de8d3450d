package com.lormemex.trans

import com.lormemex.trans.manager.RecordStatus

private suspend fun LiveTranslationActivity.confirmEndSessionRecordUpdates(recordId: String) {
        // Duration is written before the record is marked completed.
        recordManager?.updateRecordDuration(recordId, elapsedTimeSeconds)
        recordManager?.updateRecordStatus(recordId, RecordStatus.COMPLETED)
    }
