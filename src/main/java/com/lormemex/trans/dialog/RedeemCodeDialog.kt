/*
 * Asks for a redeem code and hands it to the caller, keeping both buttons disabled while the
 * caller checks it. Confirm trims the text, refuses an empty code with a toast, disables the
 * buttons and passes the code on. The caller then calls dismissDialog on success or
 * reEnableButtons on failure. Cancel closes the dialog and passes null. The view fields are
 * cleared in onDestroyView, so later calls reach no views that are gone.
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
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.lormemex.trans.R

/**
 * 兑换码输入弹窗
 *
 * 确认时把输入的兑换码交给回调，并禁用按钮直到调用方给出结果：
 * 成功时调用 dismissDialog()，失败时调用 reEnableButtons()。取消时回调收到 null。
 */
class RedeemCodeDialog : DialogFragment() {

    /**
     * Set only through newInstance and never written to the arguments Bundle.
     */
    private var onCodeEntered: ((String?) -> Unit)? = null

    /**
     * Kept so that setButtonsEnabled can reach the views after onCreateView. They are null before
     * onCreateView and after onDestroyView.
     */
    private var codeEditText: EditText? = null
    private var confirmButton: Button? = null
    private var cancelButton: Button? = null

    companion object {
        fun newInstance(onCodeEntered: (String?) -> Unit): RedeemCodeDialog {
            val dialog = RedeemCodeDialog()
            dialog.onCodeEntered = onCodeEntered
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_redeem_code, container, false)

        codeEditText = view.findViewById(R.id.codeEditText)
        confirmButton = view.findViewById(R.id.confirmButton)
        cancelButton = view.findViewById(R.id.cancelButton)

        confirmButton?.setOnClickListener {
            // Spaces at either end are dropped: "  AB12 " is sent as "AB12", and input made only
            // of spaces becomes empty.
            val code = codeEditText?.text?.toString()?.trim().orEmpty()
            // 空兑换码不提交
            if (code.isEmpty()) {
                Toast.makeText(requireContext(), "请输入兑换码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled until the caller reports the outcome, so one code is not sent twice.
            setButtonsEnabled(false)
            onCodeEntered?.invoke(code)
        }

        cancelButton?.setOnClickListener {
            // Cancel dismisses first and then reports null, so the caller can tell a cancel from a
            // submitted code.
            dismiss()
            onCodeEntered?.invoke(null)
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        codeEditText = null
        confirmButton = null
        cancelButton = null
    }

    /**
     * 兑换成功后关闭弹窗
     */
    fun dismissDialog() {
        // The reply may arrive after the dialog was already closed.
        if (isAdded) {
            // dismissAllowingStateLoss is used because the reply can come after the activity has
            // saved its state, and a plain dismiss throws at that point.
            dismissAllowingStateLoss()
        }
    }

    /**
     * 兑换失败后恢复按钮，允许重新输入
     */
    fun reEnableButtons() {
        setButtonsEnabled(true)
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        // The buttons have fixed tints, so the alpha shows the disabled state.
        val alpha = if (enabled) 1f else 0.5f
        // Cancel is disabled too, so the dialog cannot be closed through it while a code is being
        // checked.
        confirmButton?.isEnabled = enabled
        confirmButton?.alpha = alpha
        cancelButton?.isEnabled = enabled
        cancelButton?.alpha = alpha
    }
}
