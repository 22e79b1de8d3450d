/*
 * Keeps the app in the foreground with an ongoing, low-importance notification while system audio
 * is captured. start asks the system for a foreground service. onStartCommand makes sure the
 * channel exists, builds the notification and promotes the service. stop ends it. The service
 * allows no binding and keeps no other state.
 */
package com.lormemex.trans.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 系统音频捕获前台服务
 *
 * Android requires a running foreground service of type mediaProjection while a MediaProjection
 * is used (ScreenAudioCaptureManager); this service only holds that state and its notification.
 */
class ScreenCaptureForegroundService : Service() {

    companion object {
        private const val TAG = "ScreenCaptureService"
        private const val CHANNEL_ID = "screen_capture"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            val intent = Intent(context, ScreenCaptureForegroundService::class.java)
            // startForegroundService obliges the service to call startForeground soon after it
            // starts, and onStartCommand does so on every start.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenCaptureForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel with an id that already exists has no further effect, so this can run
        // on every start.
        createNotificationChannel()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_audio_online)
            .setContentTitle("直播翻译")
            .setContentText("正在捕获系统音频")
            .setOngoing(true)
            .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the foreground type is passed explicitly; earlier versions have
                // no overload that takes a type.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Android 14 refuses the mediaProjection type before the user has granted capture.
            Log.e(TAG, "启动前台服务失败: ${e.message}", e)
            // If promotion fails, the service stops itself rather than keep running without
            // foreground state.
            stopSelf()
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service; capture has to start it again.
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "系统音频捕获", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
