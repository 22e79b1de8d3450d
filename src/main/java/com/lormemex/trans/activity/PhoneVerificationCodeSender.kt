/*
 * Requests a phone verification code through the login activity's API service and toasts the
 * result, using fixed text when the server sends no message. A 200 code starts the resend
 * countdown. Any other code, or a failed call, re-enables the send button and resets its label,
 * leaving the screen ready for another attempt.
 */
package com.lormemex.trans.activity

import android.widget.Toast
import com.lormemex.trans.api.model.SendCodeRequest

internal class PhoneVerificationCodeSender(
    private val activity: LoginActivity,
    private val phoneNumber: String
) {
    suspend fun send() {
        val request = SendCodeRequest("phone", phone = phoneNumber)
        activity.apiService.sendCode(request)
            .onSuccess { response ->
                if (response.code == 200) {
                    Toast.makeText(activity, response.message ?: "验证码已发送到手机", Toast.LENGTH_SHORT).show()
                    activity.startCountdown()
                } else {
                    Toast.makeText(activity, response.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                    activity.sendCodeButton.isEnabled = true
                    activity.sendCodeButton.text = "发送"
                }
            }.onFailure { error ->
                Toast.makeText(activity, "发送失败: ${error.message}", Toast.LENGTH_SHORT).show()
                activity.sendCodeButton.isEnabled = true
                activity.sendCodeButton.text = "发送"
            }
    }
}
