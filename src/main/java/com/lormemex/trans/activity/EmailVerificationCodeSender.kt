/*
 * Requests an email verification code through the login activity's API service and reports the
 * outcome with a toast, using fixed text when the server sends no message. Only a response with
 * code 200 starts the resend countdown. Any other code, or a failed call, re-enables the send
 * button and restores its label so the user can retry.
 */
package com.lormemex.trans.activity

import android.widget.Toast
import com.lormemex.trans.api.model.SendCodeRequest

internal class EmailVerificationCodeSender(
    private val activity: LoginActivity,
    private val email: String
) {
    suspend fun send() {
        val request = SendCodeRequest("email", email)
        activity.apiService.sendCode(request)
            .onSuccess { response ->
                if (response.code == 200) {
                    Toast.makeText(activity, response.message ?: "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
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
