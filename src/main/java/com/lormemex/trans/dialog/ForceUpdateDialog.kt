/*
 * Shows a full-screen "version too low" prompt on a transparent window, where both buttons act the
 * same. newInstance puts the update URL in the arguments and the click callback in a field. A
 * button click hands the URL to that callback, or opens it with an ACTION_VIEW intent when the
 * callback is null. Window size and background are set in onCreateDialog and again in onStart.
 */
package com.lormemex.trans.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lormemex.trans.R

class ForceUpdateDialog : DialogFragment() {

    /**
     * Kept in the arguments Bundle by newInstance, so it survives the dialog's recreation.
     */
    private val updateUrl: String get() = arguments?.getString("updateUrl") ?: ""
    /**
     * Set only by newInstance and never saved, so a recreated fragment has it null.
     */
    private var onButtonClick: ((String) -> Unit)? = null

    private lateinit var titleLabel: TextView
    private lateinit var messageLabel: TextView
    private lateinit var confirmButton: Button
    private lateinit var cancelButton: Button

    companion object {
        fun newInstance(updateUrl: String, onButtonClick: (String) -> Unit): ForceUpdateDialog {
            val dialog = ForceUpdateDialog()
            dialog.arguments = Bundle().apply { putString("updateUrl", updateUrl) }
            dialog.onButtonClick = onButtonClick
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the title bar here, before the dialog gets its content, as requestWindowFeature
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_message, container, false)

        titleLabel = view.findViewById(R.id.titleLabel)
        messageLabel = view.findViewById(R.id.messageLabel)
        confirmButton = view.findViewById(R.id.confirmButton)
        cancelButton = view.findViewById(R.id.cancelButton)

        // 配置弹窗
        titleLabel.text = "版本过低"
        titleLabel.visibility = View.VISIBLE
        messageLabel.text = "当前版本低于最低支持版本，请更新后再使用。"
        messageLabel.visibility = View.VISIBLE
        confirmButton.text = "确认"
        cancelButton.text = "取消"
        cancelButton.visibility = View.VISIBLE

        // 设置按钮点击事件；重建后回调已不在，直接打开更新地址
        confirmButton.setOnClickListener {
            // A non-null callback gets the URL and returns Unit, which is non-null, so
            // startActivity runs only when onButtonClick is null.
            onButtonClick?.invoke(updateUrl) ?: startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        }

        cancelButton.setOnClickListener {
            // Cancel repeats confirm exactly; neither button dismisses the dialog itself.
            onButtonClick?.invoke(updateUrl) ?: startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Repeated after super.onStart, once the dialog is showing, so the shown window ends
            // with MATCH_PARENT size and a transparent background.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
