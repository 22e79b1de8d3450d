/*
 * Callbacks through which a translation manager reports connection changes, the size of data sent,
 * failures and each received translation.
 */
package com.lormemex.trans.manager

// ==================== 翻译管理器回调接口 ====================

interface TranslationManagerDelegate {
    fun onTranslationManagerDidConnect()
    fun onTranslationManagerDidDisconnect()
    fun onTranslationManagerDidFailToConnect(error: Throwable)
    fun onTranslationManagerDidFailToSendData(error: Throwable)
    fun onTranslationManagerDidSendData(dataSize: Int)
    fun onTranslationManagerDidReceiveTranslation(result: TranslationResult)
}
