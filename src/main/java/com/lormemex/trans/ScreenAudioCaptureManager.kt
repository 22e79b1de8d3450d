package com.lormemex.trans

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 系统音频捕获管理器（Android 10+）
 *
 * Captures what other apps play (media, games, unknown usage) through MediaProjection and
 * AudioPlaybackCaptureConfiguration, and hands 16 kHz mono PCM16 chunks of 2560 bytes (80 ms) to
 * onAudioData from a reader thread. The MediaProjection is kept across stop() and start(), since
 * the caller passes the same grant again on resume and a grant gives only one projection.
 */
class ScreenAudioCaptureManager(
    private val context: Context,
    private val onAudioData: (ByteArray) -> Unit
) {

    companion object {
        private const val TAG = "ScreenAudioCapture"
        private const val SAMPLE_RATE = 16000
        private const val CHUNK_SIZE = 2560
    }

    private var mediaProjection: MediaProjection? = null
    private var audioRecord: AudioRecord? = null
    private var readerThread: Thread? = null

    @Volatile
    private var capturing = false

    fun isCapturing(): Boolean = capturing

    /**
     * 开始捕获系统音频
     * @param resultCode 屏幕捕获授权返回的 resultCode
     * @param data 屏幕捕获授权返回的 Intent
     */
    @SuppressLint("MissingPermission")
    fun start(resultCode: Int, data: Intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "系统音频捕获仅支持 Android 10 及以上版本")
            return
        }
        if (capturing) return

        try {
            val projection = mediaProjection ?: obtainProjection(resultCode, data) ?: return

            val captureConfig = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            val audioFormat = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()

            val minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            val record = AudioRecord.Builder()
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(maxOf(minBufferSize, CHUNK_SIZE * 2))
                .setAudioPlaybackCaptureConfig(captureConfig)
                .build()

            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 初始化失败")
                record.release()
                return
            }

            record.startRecording()
            audioRecord = record
            capturing = true
            readerThread = Thread({ readLoop(record) }, "ScreenAudioCapture").apply { start() }
            Log.d(TAG, "系统音频捕获已开始")
        } catch (e: Exception) {
            // SecurityException without RECORD_AUDIO or without the foreground service, among others.
            Log.e(TAG, "启动系统音频捕获失败: ${e.message}", e)
            stopRecord()
        }
    }

    /**
     * 停止捕获（保留 MediaProjection，便于再次 start）
     */
    fun stop() {
        if (!capturing && audioRecord == null) return
        stopRecord()
        Log.d(TAG, "系统音频捕获已停止")
    }

    private fun obtainProjection(resultCode: Int, data: Intent): MediaProjection? {
        val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
        val projection = projectionManager?.getMediaProjection(resultCode, data)
        if (projection == null) {
            Log.e(TAG, "无法获取 MediaProjection")
            return null
        }
        // The system may end the projection (the user revokes it, or its service stops); the next
        // start then asks for a new one.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                Log.d(TAG, "MediaProjection 已结束")
                if (mediaProjection === projection) {
                    mediaProjection = null
                }
                stopRecord()
            }
        }, Handler(Looper.getMainLooper()))
        mediaProjection = projection
        return projection
    }

    private fun readLoop(record: AudioRecord) {
        val buffer = ByteArray(CHUNK_SIZE)
        while (capturing) {
            val read = record.read(buffer, 0, CHUNK_SIZE)
            if (read > 0) {
                if (capturing) onAudioData(buffer.copyOf(read))
            } else if (read < 0) {
                // After stop() a read fails as well; only a failure while capturing is an error.
                if (capturing) {
                    Log.e(TAG, "读取系统音频失败: $read")
                    capturing = false
                }
                break
            }
        }
    }

    private fun stopRecord() {
        capturing = false
        val record = audioRecord
        audioRecord = null
        try {
            record?.stop()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "AudioRecord 停止失败: ${e.message}")
        }
        // stop() unblocks a pending read, so the reader ends before the record is released.
        readerThread?.join(500)
        readerThread = null
        record?.release()
    }
}
