/*
 * Runs once the translation manager connects: starts screen audio capture when possible, the timer
 * and billing, switches the UI to an active session, and turns the start button into a red stop
 * button.
 */
package com.lormemex.trans

internal fun LiveTranslationActivity.onTranslationManagerDidConnectUi() {
            // 尝试开始屏幕音频捕获
            startScreenAudioCaptureIfPossible()
            // 开始计时器
            startTimer()
            // 开始计费管理器
            startBillingManager()
            // 更新UI状态
            updateUIForSessionState(isActive = true)
            // 隐藏配置卡片
            hideConfigCard()
            // 更新按钮状态
            startLiveTranslationButton.text = "停止直播翻译"
            startLiveTranslationButton.setBackgroundResource(R.drawable.button_rounded_background_red)
            println("首次会话开始完成，会话ID: $sessionId, 记录ID: $currentRecordId")
        }
