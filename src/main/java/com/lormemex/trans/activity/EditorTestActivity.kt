/*
 * A manual test screen for EditorWebView. Each button calls one editor method, such as inserting
 * text, clearing, reading the content, enabling or disabling editing, testing the JavaScript link,
 * or showing and hiding the toolbar, and confirms it with a toast. setupUI registers the activity
 * as the editor's delegate before loadEditorContent starts loading the editor from assets, so the
 * ready, data-change and error callbacks have a receiver from the start. Those callbacks only
 * report back through toasts and log lines.
 */
package com.lormemex.trans.activity

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lormemex.trans.R
import com.lormemex.trans.widget.EditorWebView

class EditorTestActivity : AppCompatActivity(), EditorWebView.EditorWebViewDelegate {
    
    private lateinit var editorWebView: EditorWebView
    private lateinit var insertTextButton: Button
    private lateinit var clearButton: Button
    private lateinit var getContentButton: Button
    private lateinit var enableEditorButton: Button
    private lateinit var disableEditorButton: Button
    private lateinit var testConnectionButton: Button
    private lateinit var textInput: EditText
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_test)
        
        // 设置状态栏为白色背景，黑色文字
        setupStatusBar()
        
        setupUI()
        setupClickListeners()
        loadEditorContent()
    }
    
    private fun setupStatusBar() {
        // 设置状态栏为白色背景，黑色文字
        window.statusBarColor = Color.WHITE
        // 使用系统API设置黑色文字
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    
    private fun setupUI() {
        editorWebView = findViewById(R.id.editorWebView)
        insertTextButton = findViewById(R.id.insertTextButton)
        clearButton = findViewById(R.id.clearButton)
        getContentButton = findViewById(R.id.getContentButton)
        enableEditorButton = findViewById(R.id.enableEditorButton)
        disableEditorButton = findViewById(R.id.disableEditorButton)
        testConnectionButton = findViewById(R.id.testConnectionButton)
        textInput = findViewById(R.id.textInput)
        
        // 设置EditorWebView的代理
        editorWebView.setDelegate(this)
        
        // 设置返回按钮
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
    
    private fun setupClickListeners() {
        insertTextButton.setOnClickListener {
            // Empty input is refused with a hint. Otherwise the text goes to the editor and the
            // field is cleared, so a second tap with nothing typed shows the hint.
            val text = textInput.text.toString()
            if (text.isNotEmpty()) {
                editorWebView.insertText(text)
                textInput.text.clear()
                Toast.makeText(this, "文本已插入", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "请输入要插入的文本", Toast.LENGTH_SHORT).show()
            }
        }
        
        clearButton.setOnClickListener {
            editorWebView.clearContent()
            Toast.makeText(this, "内容已清空", Toast.LENGTH_SHORT).show()
        }
        
        getContentButton.setOnClickListener {
            // The content arrives through a callback rather than as a return value; the full text
            // is logged while the toast shows only its length.
            editorWebView.getEditorContent { content ->
                // The length counts characters of the string getEditorContent hands back.
                Toast.makeText(this, "内容长度: ${content.length} 字符", Toast.LENGTH_LONG).show()
                Log.d("EditorTest", "编辑器内容: $content")
            }
        }
        
        enableEditorButton.setOnClickListener {
            editorWebView.enableEditor()
            Toast.makeText(this, "编辑器已启用", Toast.LENGTH_SHORT).show()
        }
        
        disableEditorButton.setOnClickListener {
            editorWebView.disableEditor()
            Toast.makeText(this, "编辑器已禁用", Toast.LENGTH_SHORT).show()
        }
        
        testConnectionButton.setOnClickListener {
            editorWebView.testJavaScriptConnection()
            Toast.makeText(this, "测试JavaScript连接", Toast.LENGTH_SHORT).show()
        }
        
        // 工具栏控制按钮
        findViewById<Button>(R.id.showToolbarButton)?.setOnClickListener {
            editorWebView.showToolbar()
            Toast.makeText(this, "工具栏已显示", Toast.LENGTH_SHORT).show()
        }
        
        findViewById<Button>(R.id.hideToolbarButton)?.setOnClickListener {
            editorWebView.hideToolbar()
            Toast.makeText(this, "工具栏已隐藏", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Called last in onCreate, after the delegate is set and all buttons are wired.
     */
    private fun loadEditorContent() {
        editorWebView.loadEditorFromAssets()
    }
    
    // EditorWebViewDelegate 回调
    override fun onEditorReady() {
        // runOnUiThread runs the block at once when already on the main thread and posts it there
        // from any other thread, so the toast is shown on the main thread whichever thread the
        // editor calls back on.
        runOnUiThread {
            Toast.makeText(this, "编辑器已准备就绪", Toast.LENGTH_SHORT).show()
        }
    }
    
    override fun onDataChanged(data: String) {
        runOnUiThread {
            // Only the length is logged here, while the get-content button logs the full text.
            Log.d("EditorTest", "编辑器数据变化: ${data.length} 字符")
        }
    }
    
    override fun onError(message: String) {
        runOnUiThread {
            // Errors use a long toast so the message stays on screen longer than the short status
            // toasts.
            Toast.makeText(this, "错误: $message", Toast.LENGTH_LONG).show()
        }
    }
}
