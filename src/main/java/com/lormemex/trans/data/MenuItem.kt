package com.lormemex.trans.data

/**
 * The icon and the action are named by plain strings, not by resources or callbacks.
 */
data class MenuItem(
    val iconName: String, // 图标名称
    val title: String,    // 标题
    val action: String    // 行为动作
)
