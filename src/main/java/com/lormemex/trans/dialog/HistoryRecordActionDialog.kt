/*
 * Bottom sheet offered on a long press of a history record. Delete closes the sheet and then calls
 * the lambda given to newInstance; Cancel only closes it.
 */
package com.lormemex.trans.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lormemex.trans.R

/**
 * 历史记录操作对话框：长按记录时从底部弹出，提供删除和取消
 */
class HistoryRecordActionDialog : BottomSheetDialogFragment() {

    /**
     * Set only through newInstance and never written to the arguments Bundle.
     */
    private var onDeleteClick: (() -> Unit)? = null

    companion object {
        /**
         * This is the only way the delete action gets in. A dialog built with the plain
         * constructor has no action, and Delete just closes it.
         */
        fun newInstance(onDeleteClick: () -> Unit): HistoryRecordActionDialog {
            val dialog = HistoryRecordActionDialog()
            dialog.onDeleteClick = onDeleteClick
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, so it sits in onCreate rather than in
        // the view callbacks.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_history_record_action, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 删除：先关闭本对话框，再交给调用方（显示删除确认）
        view.findViewById<View>(R.id.deleteButton).setOnClickListener {
            dismiss()
            onDeleteClick?.invoke()
        }
        view.findViewById<View>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }
    }
}
