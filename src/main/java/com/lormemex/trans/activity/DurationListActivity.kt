/*
 * Shows the signed-in user's packages in a list that loads from ApiService one page at a time,
 * with pull-to-refresh and a back button. onCreate builds the views and starts the first load.
 * Later loads come from the scroll listener reaching the bottom, or from a refresh, which empties
 * the list first. Every load goes through loadUserPackages, which shares currentOffset, isLoading
 * and hasMoreData with both triggers. The adapter reads the same packages list that each
 * successful page appends to.
 */
package com.lormemex.trans.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lormemex.trans.R
import com.lormemex.trans.adapter.DurationPackageAdapter
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.api.UnauthorizedException
import com.lormemex.trans.api.model.UserPackage
import com.lormemex.trans.manager.UserManager

import kotlinx.coroutines.launch

class DurationListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DurationPackageAdapter
    /**
     * This list object is handed to the adapter in setupUI. It only changes in refreshData and on
     * a successful load, and each of those changes is followed by notifyDataSetChanged.
     */
    private val packages = mutableListOf<UserPackage>()
    private val apiService = ApiService.getInstance()
    private lateinit var backButton: ImageView
    private val userManager by lazy { UserManager.getInstance(this) }
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    
    /**
     * Counts the packages received so far and is the offset of the next request: after a first
     * page of 20 it is 20, and a following page of 7 makes it 27.
     */
    private var currentOffset = 0
    private val pageSize = 20
    /**
     * isLoading keeps to one request at a time, and hasMoreData stops the scroll trigger once the
     * server reports has_more as false.
     */
    private var isLoading = false
    private var hasMoreData = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duration_list)
        
        setupStatusBar()
        setupUI()
        loadUserPackages()
    }

    private fun setupStatusBar() {
        // 设置状态栏透明，让内容延伸到状态栏区域
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // 使用WindowInsetsControllerCompat来控制状态栏，确保兼容性
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true  // 深色图标
        
        // 让内容延伸到状态栏区域
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private fun setupUI() {
        backButton = findViewById(R.id.backButton)
        recyclerView = findViewById(R.id.recyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        
        backButton.setOnClickListener {
            finish()
        }
        adapter = DurationPackageAdapter(packages)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // 滚动到底部且还有数据时加载下一页
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false when the last row is shown or the rows don't
                // fill the view, so this can fire many times at the bottom; loadUserPackages drops
                // the extra calls while isLoading is set.
                if (hasMoreData && !recyclerView.canScrollVertically(1)) loadUserPackages()
            }
        })
        
        // 设置下拉刷新监听器
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }
    }
    
    private fun refreshData() {
        // 重置分页状态
        currentOffset = 0
        hasMoreData = true
        // Clearing before the reload makes the first page replace the old rows instead of being
        // added after them.
        packages.clear()
        adapter.notifyDataSetChanged()
        
        // 重新加载仓库包
        loadUserPackages()
    }

    private fun loadUserPackages() {
        // With no token the screen closes before any paging state is touched.
        val token = userManager.getToken()
        if (token == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (isLoading) return
        
        isLoading = true
        
        // 显示下拉刷新动画
        swipeRefreshLayout.isRefreshing = true
        
        lifecycleScope.launch {
            val result = apiService.getUserPackages(
                token = token,
                limit = pageSize,
                offset = currentOffset
            )
            
            result.onSuccess { response ->
                val newPackages = response.packages
                hasMoreData = response.has_more
                // Advances by the count actually returned rather than by pageSize, so a short page
                // still leaves the offset right for the next request.
                currentOffset += newPackages.size
                
                packages.addAll(newPackages)
                adapter.notifyDataSetChanged()
                
                // 关闭下拉刷新动画
                swipeRefreshLayout.isRefreshing = false
                isLoading = false
            }.onFailure { e ->
                if (e is UnauthorizedException) {
                    // Token过期，关闭当前页面
                    Toast.makeText(this@DurationListActivity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    val errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "加载失败"
                    Toast.makeText(this@DurationListActivity, "加载失败: $errorMessage", Toast.LENGTH_SHORT).show()
                }
                // 关闭下拉刷新动画
                swipeRefreshLayout.isRefreshing = false
                // isLoading is reset while currentOffset stays put, so the next scroll or refresh
                // asks for the same page again.
                isLoading = false
            }
        }
    }
}
