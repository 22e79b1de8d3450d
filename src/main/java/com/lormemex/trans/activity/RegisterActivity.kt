/*
 * Collects a username, email, password and its confirmation, and checks them locally. It then
 * simulates registration with a two-second delay before closing the screen. setupUI must run
 * before setupClickListeners, because the listeners use the views it binds. Registration here only
 * shows toasts and finishes, returning to the previous screen in the back stack.
 */
package com.lormemex.trans.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lormemex.trans.R

class RegisterActivity : AppCompatActivity() {

    private lateinit var usernameEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmPasswordEditText: EditText
    private lateinit var registerButton: Button
    private lateinit var loginButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setupUI()
        setupClickListeners()
    }

    private fun setupUI() {
        supportActionBar?.title = "注册"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        usernameEditText = findViewById(R.id.usernameEditText)
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)
        registerButton = findViewById(R.id.registerButton)
        loginButton = findViewById(R.id.loginButton)
    }

    private fun setupClickListeners() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        registerButton.setOnClickListener {
            performRegister()
        }

        // The login link just finishes this screen, returning to the previous screen in the back
        // stack.
        loginButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Inputs are trimmed before the checks, so whitespace-only fields count as empty and spaces
     * around a password are ignored when comparing.
     */
    private fun performRegister() {
        val username = usernameEditText.text.toString().trim()
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        val confirmPassword = confirmPasswordEditText.text.toString().trim()

        if (username.isEmpty() || email.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }

        if (password != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "正在注册...", Toast.LENGTH_SHORT).show()
        
        // Disabling the button stops repeated taps from queuing more delayed finishes while the
        // simulated request runs.
        registerButton.isEnabled = false
        registerButton.text = "注册中..."

        // 模拟网络请求
        Handler(Looper.getMainLooper()).postDelayed({
            // This runs on the main thread 2000 ms after the tap. The button is never re-enabled
            // because the activity finishes right after.
            Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show()
            finish()
        }, 2000)
    }

    /**
     * The action-bar up arrow closes the screen the same way the login link does.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
