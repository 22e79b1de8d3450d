package com.lormemex.trans.manager

/**
 * 对话翻译管理器代理协议
 */
interface ConversationTranslationManagerDelegate {
    /**
     * 连接成功回调
     */
    fun conversationTranslationManagerDidConnect()
    
    /**
     * 连接失败回调
     * @param error 错误信息
     */
    fun conversationTranslationManagerDidFailToConnect(error: Throwable)
    
    /**
     * 连接断开回调
     */
    fun conversationTranslationManagerDidDisconnect()
    
    /**
     * 数据发送成功回调
     * @param dataSize 发送的数据大小
     */
    fun conversationTranslationManagerDidSendData(dataSize: Int)
    
    /**
     * 数据发送失败回调
     * @param error 错误信息
     */
    fun conversationTranslationManagerDidFailToSendData(error: Throwable)
    
    /**
     * 错误消息回调
     */
    fun conversationTranslationManagerDidReceiveError()
    
    /**
     * 翻译结果回调
     * @param result 翻译结果模型
     */
    fun conversationTranslationManagerDidReceiveTranslation(result: ConversationTranslationResult)
}
