/*
 * Sets up the process once: ApiService gets the application context, then ConfigManager loads its
 * cached configs before refreshing them.
 */
package com.lormemex.trans

import android.app.Application
import com.lormemex.trans.api.ApiService
import com.lormemex.trans.manager.ConfigManager

class KeyinApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // 须在任何 ApiService.getInstance() 之前，请求头才带上设备信息
        ApiService.init(this)
        ConfigManager.getInstance(this).apply {
            loadConfigsFromCache()
            refreshConfigs()
        }
    }
}
