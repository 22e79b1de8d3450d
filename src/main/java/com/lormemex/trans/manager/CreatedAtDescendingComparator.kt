package com.lormemex.trans.manager

// Orders records newest first by creation time
internal fun compareCreatedAtDescending(a: RecordInfo, b: RecordInfo): Int {
    // b is compared before a, so the later createdAt sorts first.
    return kotlin.comparisons.compareValues(b.createdAt, a.createdAt)
}
