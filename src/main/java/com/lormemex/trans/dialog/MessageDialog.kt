/*
 * Full-screen alert fragment built by newInstance. The factory stores the texts and callbacks in
 * fields, and onCreateView fills the layout from them. Each button closes the dialog and then runs
 * its own callback. onCreateDialog and onStart together remove the platform's frame, so only the
 * layout's own content is visible.
 */
package com.lormemex.trans.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.lormemex.trans.R

/**
 * 通用消息弹窗：标题（可选）、消息、确认按钮和可选的取消按钮
 */
class MessageDialog : DialogFragment() {

    /**
     * Set only through newInstance and never written to the arguments Bundle.
     */
    private var title: String? = null
    private var message: String = ""
    private var confirmText: String = ""
    private var cancelText: String? = null
    private var showCancel: Boolean = false
    private var onConfirm: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    companion object {
        /**
         * onCancel defaults to an empty lambda, so callers that only need confirm can leave it
         * out. A null cancelText falls back to 取消. A showCancel of false hides the button whatever
         * cancelText holds.
         */
        fun newInstance(
            title: String?,
            message: String,
            confirmText: String,
            cancelText: String?,
            showCancel: Boolean,
            onConfirm: () -> Unit,
            onCancel: () -> Unit = {}
        ): MessageDialog {
            val dialog = MessageDialog()
            dialog.title = title
            dialog.message = message
            dialog.confirmText = confirmText
            dialog.cancelText = cancelText
            dialog.showCancel = showCancel
            dialog.onConfirm = onConfirm
            dialog.onCancel = onCancel
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // This removes the platform title bar. The transparent background keeps the system's
        // dialog frame from drawing behind the layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_message, container, false)

        val titleLabel: TextView = view.findViewById(R.id.titleLabel)
        val messageLabel: TextView = view.findViewById(R.id.messageLabel)
        val confirmButton: Button = view.findViewById(R.id.confirmButton)
        val cancelButton: Button = view.findViewById(R.id.cancelButton)

        // 没有标题时隐藏标题
        titleLabel.text = title
        // A title of null or "" hides the label, so no empty title row is shown.
        titleLabel.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        messageLabel.text = message
        confirmButton.text = confirmText
        cancelButton.text = cancelText ?: "取消"
        cancelButton.visibility = if (showCancel) View.VISIBLE else View.GONE

        // Each button dismisses the dialog before its callback runs, so a callback that opens
        // another screen leaves no dialog behind, even when the dialog is not cancelable.
        confirmButton.setOnClickListener {
            dismiss()
            onConfirm?.invoke()
        }
        cancelButton.setOnClickListener {
            dismiss()
            onCancel?.invoke()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // A dialog window wraps its content by default. MATCH_PARENT lets the layout cover the
            // whole screen, and the transparent background lets the screen behind show through the
            // layout's empty parts.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
