/*
 * Records microphone audio through the Agora RTC engine into a 16 kHz mono 16-bit PCM WAV file,
 * and hands each captured chunk to an optional callback. startRecording picks a folder (from
 * RecordManager, or the app's external "recordings" folder) and writes a 44-byte header whose size
 * fields are zero. It then creates the engine, registers a frame observer and joins a channel; the
 * observer's onRecordAudioFrame appends PCM to the file and forwards it. isRecording and isPaused
 * are shared with the SDK audio thread, and setRecordId must be called before startRecording.
 * stopRecording patches the header sizes under the stream's lock, closes the file and destroys the
 * engine.
 */
package com.lormemex.trans.activity

import android.content.Context
import com.lormemex.trans.manager.RecordManager
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.audio.AudioParams
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 录音管理器类，负责使用Agora SDK处理音频录制功能
 *
 * @param context Android应用程序上下文，用于文件操作和SDK初始化
 */
class RecordingManager(
    private val context: Context,
    private val recordManager: RecordManager? = null,
    private var recordId: String? = null
) {
    // 音频配置参数
    private val sampleRate = 16000
    /**
     * writeWavHeader writes sampleRate and a channel count of 1, while the engine is configured
     * from SAMPLE_RATE and SAMPLE_NUM_OF_CHANNEL, so each pair must stay equal or the header will
     * not describe the data.
     */
    private val channels = 1
    private val SAMPLE_RATE = 16000
    private val SAMPLE_NUM_OF_CHANNEL = 1
    /**
     * At 16000 Hz, 1280 samples is 80 ms per frame, which is 1280 × 1 channel × 2 bytes = 2560
     * bytes; processAudioFrame falls back to this value when a frame exposes no sample count.
     */
    private val samplesPerChannel = 1280

    // Agora 引擎
    private var agoraEngine: RtcEngine? = null
    private val agoraAppId = "YOUR_AGORA_APP_ID"

    // 录音状态（SDK的音频线程也会读取）
    @Volatile private var isRecording = false
    /**
     * While true, incoming frames are dropped rather than buffered, so paused time is simply
     * absent from the file.
     */
    @Volatile private var isPaused = false

    // 每次调用 recordAudioFrame 方法的采样数
    private val SAMPLES_PER_CALL = 1280

    // 输出文件
    private var outputFile: File? = null
    /**
     * Non-null from the header write until stopRecording; its monitor serialises frame writes with
     * the final header patch and close.
     */
    private var fileOutputStream: FileOutputStream? = null

    // 音频数据回调
    private var audioDataCallback: ((ByteArray) -> Unit)? = null

    /**
     * 设置录音记录ID
     *
     * @param recordId 录音记录的唯一标识符
     */
    fun setRecordId(recordId: String) {
        // Only read when startRecording chooses the folder, so changing it during a session
        // affects only the next recording.
        this.recordId = recordId
    }

    /**
     * 开始录音，初始化Agora音频会话并保存录音文件
     */
    fun startRecording() {
        // A repeated start while recording is ignored, so no second file or engine is created.
        if (isRecording) return

        // Without an id nothing is created and isRecording stays false.
        if (recordId == null) {
            println("录音管理器：记录ID未设置，无法创建录音文件")
            return
        }

        try {
            println("录音管理器：开始初始化Agora录音...")

            // 1. 创建输出文件
            val audioFolderPath = if (recordManager != null) {
                // 使用RecordManager创建结构化目录
                val path = recordManager.getAudioFolderPath(recordId!!)
                // The result of mkdirs is ignored, so a folder that already exists is fine.
                File(path).mkdirs()
                path
            } else {
                // 使用传统方式创建files/recordings目录
                val filesDir = File(context.getExternalFilesDir(null), "recordings")
                filesDir.mkdirs()
                filesDir.absolutePath
            }

            // 第2步：生成文件名（使用时间戳）
            val timestamp = System.currentTimeMillis()
            // The name is recording_<epoch millis>.wav; the FileOutputStream opened below
            // truncates any existing file with that name.
            outputFile = File(audioFolderPath, "recording_${timestamp}.wav")

            // 第3步：确保文件存在
            if (!outputFile!!.exists()) {
                outputFile!!.createNewFile()
                println("录音管理器：创建录音文件: ${outputFile?.absolutePath}")
            }

            // 2. 初始化FileOutputStream
            fileOutputStream = FileOutputStream(outputFile)

            // 3. 写入WAV文件头（44字节）
            writeWavHeader(fileOutputStream!!)

            // 4. 初始化Agora引擎
            try {
                // 使用RtcEngineConfig进行初始化
                val config = RtcEngineConfig().apply {
                    // The engine gets the application context rather than the context passed to
                    // this class.
                    mContext = context.applicationContext
                    mAppId = agoraAppId
                    mEventHandler = object : IRtcEngineEventHandler() {
                        override fun onError(err: Int) {
                            // Engine errors are only logged; recording state is not changed.
                            println("录音管理器：Agora引擎错误: $err")
                        }
                    }
                }

                // If create throws, the catch below leaves agoraEngine null, and the branch after
                // it handles that.
                agoraEngine = RtcEngine.create(config)
            } catch (e: Exception) {
                println("录音管理器：初始化Agora引擎失败 - ${e.message}")
                e.printStackTrace()
                agoraEngine = null
            }

            // 5. 设置音频参数
            if (agoraEngine == null) {
                // In this case the file stays on disk holding only the 44-byte header with zero
                // sizes, and isRecording stays false, so getRecordingState reports 未录音.
                println("录音管理器：Agora引擎初始化失败")
                // stopRecording skips this start, so the stream opened above is closed here.
                fileOutputStream?.close()
                fileOutputStream = null
            } else {
                // 设置录音音频帧参数
                agoraEngine?.setRecordingAudioFrameParameters(
                    SAMPLE_RATE,                           // 采样率: 16000
                    SAMPLE_NUM_OF_CHANNEL,                 // 声道数: 1 (单声道)
                    Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE,  // 读写模式
                    SAMPLES_PER_CALL                       // 每次调用的采样数: 1280
                )

                // 设置混音后的音频帧参数 - 设置整个频道接收到的音频
                agoraEngine?.setMixedAudioFrameParameters(SAMPLE_RATE, SAMPLE_NUM_OF_CHANNEL, SAMPLES_PER_CALL)

                // 设置播放音频的采样率、声道数和采样间隔
                agoraEngine?.setPlaybackAudioFrameParameters(SAMPLE_RATE, SAMPLE_NUM_OF_CHANNEL, Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE, SAMPLES_PER_CALL)

                // 标记为已录音状态
                isRecording = true

                // 6. 注册音频观察者 - 使用IAudioFrameObserver接口
                try {
                    // 使用IAudioFrameObserver接口处理音频数据
                    agoraEngine?.registerAudioFrameObserver(object : IAudioFrameObserver {
                        // 处理记录的音频帧
                        override fun onRecordAudioFrame(
                            channelId: String,        // 频道名
                            type: Int,               // 音频帧数据的播放位置
                            samplesPerChannel: Int,      // 每声道采样点
                            bytesPerSample: Int,         // 每样点字节数
                            channels: Int,               // 声道数
                            samplesPerSec: Int,          // 采样率
                            buffer: ByteBuffer?,      // 音频数据缓冲区
                            renderTimeMs: Long,          // 该音频帧的时间戳
                            avsync_type: Int        // 时间戳
                        ): Boolean {
                            // Returning false hands the frame back unhandled, which happens before
                            // start finishes, after stop, while paused, or with no buffer.
                            if (!isRecording || isPaused || buffer == null) {
                                return false
                            }

                            try {
                                // For the configured format this is 1280 × 1 × 2 = 2560 bytes.
                                // get() reads from the buffer's current position and throws if
                                // fewer bytes remain; the catch below swallows that, so the frame
                                // is lost.
                                val len = samplesPerChannel * channels * bytesPerSample
                                val audioData = ByteArray(len)
                                buffer.get(audioData)  // 将实际音频数据填充到ByteArray中

                                // 写入文件（与stopRecording的文件头更新和关闭互斥）
                                fileOutputStream?.let { fos ->
                                    if (len != 0) {
                                        // The same monitor is held by stopRecording, so this write
                                        // lands wholly before the header patch, or fails on the
                                        // closed stream.
                                        synchronized(fos) { fos.write(audioData) }
                                    }
                                }

                                // 实时音频转录功能：通过回调传递音频数据
                                if (len != 0) {
                                    // The callback runs on the SDK audio thread and gets a newly
                                    // allocated array each frame, so it may keep the array; slow
                                    // work here delays the next frame.
                                    audioDataCallback?.invoke(audioData)
                                }

                            } catch (e: Exception) {
                                // A failing frame is only logged; later frames are still
                                // processed.
                                println("录音管理器：处理录音音频帧失败 - ${e.message}")
                            }

                            // true is returned even when writing failed.
                            return true
                        }

                        // 处理混音后的音频帧
                        override fun onMixedAudioFrame(
                            channelId: String?,
                            type: Int,
                            samplesPerChannel: Int,
                            bytesPerSample: Int,
                            channels: Int,
                            samplesPerSec: Int,
                            buffer: ByteBuffer?,
                            renderTimeMs: Long,
                            avsync_type: Int
                        ): Boolean {
                            // Mixed-channel bytes are read into a local array only; nothing from
                            // this stream reaches the file or the callback.
                            val len = samplesPerChannel * channels * bytesPerSample
                            val audioData = ByteArray(len)
                            buffer?.get(audioData)
                            return true
                        }

                        // 当需要为采集到的录音数据设置音频格式时，触发该回调
                        override fun getRecordAudioParams(): AudioParams {
                            // Matches setRecordingAudioFrameParameters, so record frames arrive as
                            // 1280 mono samples at 16 kHz.
                            return AudioParams(
                                SAMPLE_RATE,                   // 采样率
                                SAMPLE_NUM_OF_CHANNEL,        // 声道数
                                Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE,  // 数据操作模式
                                SAMPLES_PER_CALL  // 每声道的采样点数
                            )
                        }

                        // 当需要为采集到的混音后音频数据设置音频格式时，触发该回调
                        override fun getMixedAudioParams(): AudioParams {
                            return AudioParams(
                                SAMPLE_RATE,                   // 采样率
                                SAMPLE_NUM_OF_CHANNEL,        // 声道数
                                Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE,  // 数据操作模式
                                SAMPLES_PER_CALL  // 每声道的采样点数
                            )
                        }

                        // 当需要为播放音频数据设置音频格式时，触发该回调
                        override fun getPlaybackAudioParams(): AudioParams {
                            // Playback and ear-monitoring params use the same format as recording.
                            return AudioParams(
                                SAMPLE_RATE,                   // 采样率
                                SAMPLE_NUM_OF_CHANNEL,        // 声道数
                                Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE,  // 数据操作模式
                                SAMPLES_PER_CALL  // 每声道的采样点数
                            )
                        }

                        // 当需要为耳返音频数据设置音频格式时，触发该回调
                        override fun getEarMonitoringAudioParams(): AudioParams {
                            return AudioParams(
                                SAMPLE_RATE,                   // 采样率
                                SAMPLE_NUM_OF_CHANNEL,        // 声道数
                                Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE,  // 数据操作模式
                                SAMPLES_PER_CALL  // 每声道的采样点数
                            )
                        }

                        // 设置从何处获取采集的音频数据（2：采集位置）
                        override fun getObservedAudioFramePosition(): Int {
                            return 2
                        }

                        // Playback, per-user and ear-monitoring frames are accepted and left
                        // untouched.
                        override fun onPlaybackAudioFrame(
                            channelId: String?,
                            type: Int,
                            samplesPerChannel: Int,
                            bytesPerSample: Int,
                            channels: Int,
                            samplesPerSec: Int,
                            buffer: ByteBuffer?,
                            renderTimeMs: Long,
                            avsync_type: Int
                        ): Boolean {
                            return true
                        }

                        override fun onPlaybackAudioFrameBeforeMixing(
                            channelId: String?,
                            uid: Int,
                            type: Int,
                            samplesPerChannel: Int,
                            bytesPerSample: Int,
                            channels: Int,
                            samplesPerSec: Int,
                            buffer: ByteBuffer?,
                            renderTimeMs: Long,
                            avsync_type: Int,
                            rtpTimestamp: Int,
                            presentationMs: Long
                        ): Boolean {
                            return true
                        }

                        override fun onEarMonitoringAudioFrame(
                            type: Int,
                            samplesPerChannel: Int,
                            bytesPerSample: Int,
                            channels: Int,
                            samplesPerSec: Int,
                            buffer: ByteBuffer?,
                            renderTimeMs: Long,
                            avsync_type: Int
                        ): Boolean {
                            return true
                        }
                    })

                } catch (e: Exception) {
                    // A failed registration does not stop the start: the channel is still joined,
                    // but no frames reach the file, which keeps only its header.
                    println("录音管理器：注册音频帧观察者失败 - ${e.message}")
                    println("提示：可能需要检查IAudioFrameObserver接口的实际定义")
                }

                // 7. 启动Agora采集
                agoraEngine?.enableVideo()
                // Unmutes the local stream in case an earlier pause or stop left it muted.
                agoraEngine?.muteLocalAudioStream(false)

                // 8. 配置频道媒体选项
                // 配置麦克风
                val options = ChannelMediaOptions().apply {
                    // The broadcaster role with publishMicrophoneTrack lets the engine capture the
                    // local microphone.
                    clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                    channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
                    publishMicrophoneTrack = true     // 开启麦克风
                    publishCameraTrack = false        // 不开启摄像头
                }

                // 加入频道
                agoraEngine?.joinChannel(
                    "", "channel", 0, options
                )

                // Also printed when observer registration failed above.
                println("录音管理器：Agora录音启动完成，文件: ${outputFile?.absolutePath}")
            }

        } catch (e: Exception) {
            // stopRecording only tears down when isRecording was already set, so failures before
            // that point are only logged here.
            println("录音管理器：录音启动失败 - ${e.message}")
            e.printStackTrace()

            // 清理资源
            stopRecording()
        }
    }


    /**
     * 处理音频帧数据，将ByteArray格式的音频数据写入文件
     *
     * @param frame 音频帧对象，包含原始音频数据
     */
    private fun processAudioFrame(frame: Any) {
        // Reads a frame of unknown type by reflection, trying each field name plain first and then
        // with an m prefix. Only ByteArray buffers are handled.
        if (!isRecording || isPaused) return

        try {
            // 使用反射访问音频帧数据
            val frameClass = frame.javaClass

            // 获取buffer字段 - 处理不同版本的字段名
            val bufferField: Field = try {
                // If neither buffer nor mBuffer exists, the return below leaves processAudioFrame
                // and drops the frame.
                frameClass.getDeclaredField("buffer")
            } catch (e: NoSuchFieldException) {
                try {
                    // 尝试使用带m前缀的字段名
                    frameClass.getDeclaredField("mBuffer")
                } catch (e: NoSuchFieldException) {
                    println("录音管理器：无法找到buffer字段")
                    return
                }
            }
            bufferField.isAccessible = true
            // A buffer of any other type, such as a ByteBuffer, fails the check below and is
            // ignored.
            val audioData = bufferField.get(frame)

            // 仅处理ByteArray类型的音频数据
            if (audioData is ByteArray) {
                // 获取实际的samplesPerChannel值
                val samplesPerChannelField = try {
                    frameClass.getDeclaredField("samplesPerChannel")
                } catch (e: NoSuchFieldException) {
                    try {
                        frameClass.getDeclaredField("mSamplesPerChannel")
                    } catch (e: NoSuchFieldException) {
                        null
                    }
                }
                // Falls back to 1280 when the field is missing or does not hold an Int.
                val actualSamplesPerChannel = if (samplesPerChannelField != null) {
                    samplesPerChannelField.isAccessible = true
                    samplesPerChannelField.get(frame) as? Int ?: samplesPerChannel
                } else {
                    samplesPerChannel
                }

                // 获取实际的channels值
                val channelsField = try {
                    frameClass.getDeclaredField("channels")
                } catch (e: NoSuchFieldException) {
                    try {
                        frameClass.getDeclaredField("mChannels")
                    } catch (e: NoSuchFieldException) {
                        null
                    }
                }
                // Falls back to 1 channel under the same conditions.
                val actualChannels = if (channelsField != null) {
                    channelsField.isAccessible = true
                    channelsField.get(frame) as? Int ?: channels
                } else {
                    channels
                }

                // 计算数据长度 - 使用实际的采样参数
                val len = actualSamplesPerChannel * actualChannels * 2 // 16-bit PCM = 2 bytes per sample

                // 写入文件
                fileOutputStream?.let { fos ->
                    if (audioData.isNotEmpty()) {
                        // 确保不写入超过数组长度的数据
                        val writeLength = minOf(len, audioData.size)

                        // 直接写入原始音频数据
                        fos.write(audioData, 0, writeLength)
                    }
                }

                // 实时音频转录功能：通过回调传递音频数据
                if (audioData.isNotEmpty()) {
                    // Writing is capped at the array's size; for example, len 2560 with a
                    // 2000-byte array passes 2000 bytes. The callback gets a copy of exactly those
                    // bytes.
                    val writeLength = minOf(len, audioData.size)
                    audioDataCallback?.invoke(audioData.sliceArray(0 until writeLength))
                }
            }

        } catch (e: Exception) {
            // The frame is dropped and the error is printed; recording continues.
            println("录音管理器：处理音频帧失败 - ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 停止录音，保存录音文件并更新WAV文件头
     */
    fun stopRecording() {
        // A start that failed before isRecording was set is not torn down here.
        if (!isRecording) return

        // The flags are cleared before anything is torn down. Any frame callback that arrives
        // during teardown is then rejected by the isRecording check in onRecordAudioFrame; a frame
        // already past that check writes under the stream's lock, so it lands before the header
        // patch or fails on the closed stream.
        isRecording = false
        isPaused = false

        try {
            // 注销音频观察者
            try {
                // Passing null unregisters the observer, so no new frame callbacks arrive after
                // this point.
                agoraEngine?.registerAudioFrameObserver(null)
                agoraEngine?.muteLocalAudioStream(true)
                // 关闭音频
                agoraEngine?.disableAudio()
            } catch (e: Exception) {
                // A failure here is logged and the file is still finalised below.
                println("录音管理器：注销音频观察者失败 - ${e.message}")
            }

            // 关闭文件流（持有流的锁，帧不会写进文件头更新与关闭之间）
            fileOutputStream?.let { fos -> synchronized(fos) {
                // 更新WAV文件头的数据大小
                if (outputFile != null) {
                    // Data size is file length minus the 44-byte header; for example, 10 frames of
                    // 2560 bytes give 25644 − 44 = 25600.
                    val audioDataSize = (outputFile!!.length() - 44).toInt()
                    // A file holding only the header keeps its zero size fields.
                    if (audioDataSize > 0) {
                        updateWavHeader(fos, audioDataSize)
                    }
                }
                fos.close()
            } }
            // Cleared so that later frames, and the ?.let in the write path, skip writing.
            fileOutputStream = null

            // 销毁Agora引擎
            try {
                // destroy is static and tears down the engine created by RtcEngine.create.
                RtcEngine.destroy()
            } catch (e: Exception) {
                println("录音管理器：销毁引擎失败 - ${e.message}")
            }
            agoraEngine = null

            // outputFile is kept after stopping, so getRecordingFile still returns it.
            println("录音管理器：停止录音，文件: ${outputFile?.absolutePath}")

        } catch (e: Exception) {
            println("录音管理器：停止录音失败 - ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 暂停录音，暂时停止音频数据的写入但保持录音会话
     */
    fun pauseRecording() {
        if (!isRecording) return

        // The flag is set before muting so that frames arriving in between are already dropped.
        isPaused = true
        try {
            agoraEngine?.muteLocalAudioStream(true)
        } catch (e: Exception) {
            println("录音管理器：暂停录音失败 - ${e.message}")
        }
        println("录音管理器：暂停录音")
    }

    /**
     * 恢复录音，继续之前暂停的录音会话
     */
    fun resumeRecording() {
        if (!isRecording) return

        // Frames are written again as soon as the flag clears, so the file jumps straight from the
        // pause to the resume point.
        isPaused = false
        try {
            agoraEngine?.muteLocalAudioStream(false)
        } catch (e: Exception) {
            println("录音管理器：继续录音失败 - ${e.message}")
        }
        println("录音管理器：继续录音")
    }

    /**
     * 获取录音文件
     *
     * @return File 录音文件，如果未创建则返回null
     */
    fun getRecordingFile(): File? {
        // Returns the last file even after stopRecording, and null until a start has reached file
        // creation.
        return outputFile
    }

    /**
     * 检查录音状态
     *
     * @return boolean 是否正在录音
     */
    fun isRecording(): Boolean {
        return isRecording
    }

    /**
     * 获取当前录音状态信息
     *
     * @return String 录音状态描述
     */
    fun getRecordingState(): String {
        // Order matters: a session that is not recording reports 未录音 before the engine is checked,
        // and a paused session reports paused before the generic recording state.
        return when {
            !isRecording -> "未录音"
            agoraEngine == null -> "Agora引擎未初始化"
            isPaused -> "录音已暂停"
            isRecording -> "正在录音"
            else -> "未知状态"
        }
    }

    /**
     * 设置音频数据回调监听器
     *
     * @param callback 回调函数，接收音频数据字节数组
     */
    fun setAudioDataCallback(callback: (ByteArray) -> Unit) {
        // Replaces any earlier callback rather than adding one. It can be set before or during
        // recording and takes effect from the next frame.
        this.audioDataCallback = callback
    }

    /**
     * 写入WAV文件头（44字节）
     *
     * @param outputStream 输出流，用于写入WAV文件头
     */
    private fun writeWavHeader(outputStream: FileOutputStream) {
        // The header has a fixed 44-byte layout: RIFF size at offset 4, fmt fields at 20–35 (PCM,
        // 1 channel, 16000 Hz, byte rate 32000, block align 2, 16 bits) and the data size at 40.
        // Both size fields start at zero until updateWavHeader runs.
        try {
            // WAV文件头结构（44字节）
            val header = ByteArray(44)

            // RIFF头
            "RIFF".toByteArray().copyInto(header, 0)

            // 文件大小（稍后更新，这里先写0）
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array()
                .copyInto(header, 4)

            // WAVE标识
            "WAVE".toByteArray().copyInto(header, 8)

            // fmt块
            "fmt ".toByteArray().copyInto(header, 12)

            // fmt块大小
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(16).array()
                .copyInto(header, 16)

            // 音频格式（1=PCM）
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(1).array()
                .copyInto(header, 20)

            // 声道数
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(1).array()
                .copyInto(header, 22)

            // 采样率
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate).array()
                .copyInto(header, 24)

            // 字节率（采样率 * 2，单声道16位）
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate * 2).array()
                .copyInto(header, 28)

            // 块对齐（单声道16位 = 2字节）
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(2)
                .array().copyInto(header, 32)

            // 位深度（16位）
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(16).array()
                .copyInto(header, 34)

            // data块
            "data".toByteArray().copyInto(header, 36)

            // 音频数据大小（稍后更新，这里先写0）
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array()
                .copyInto(header, 40)

            // 写入文件头
            outputStream.write(header)
            println("录音管理器：WAV文件头已写入")

        } catch (e: Exception) {
            // On failure no header is written and the stream is left at offset 0.
            println("录音管理器：写入WAV文件头失败 - ${e.message}")
        }
    }

    /**
     * 更新WAV文件头的数据大小字段
     *
     * @param outputStream 输出流，用于更新WAV文件头
     * @param audioDataSize 音频数据大小（字节）
     */
    private fun updateWavHeader(outputStream: FileOutputStream, audioDataSize: Int) {
        try {
            // The RIFF size covers everything after its own 8 bytes; for example, 25600 bytes of
            // data give 25636.
            val fileSize = audioDataSize + 36 // 44字节头 - 8字节(RIFF标识) = 36字节

            // 更新文件总大小（位置4-7）
            outputStream.channel.position(4)
            // A FileOutputStream shares its position with its channel, so moving the channel
            // redirects the next write to offset 4 instead of appending at the end.
            outputStream.write(
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(fileSize).array()
            )

            // 更新音频数据大小（位置40-43）
            outputStream.channel.position(40)
            // After this write the stream sits at offset 44, not at the end; stopRecording closes
            // it straight away, so nothing more is appended.
            outputStream.write(
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(audioDataSize).array()
            )

            println("录音管理器：WAV文件头已更新 - 文件大小: $fileSize, 数据大小: $audioDataSize")

        } catch (e: Exception) {
            // On failure the size fields may stay zero; the stream is still closed by
            // stopRecording.
            println("录音管理器：更新WAV文件头失败 - ${e.message}")
        }
    }
}
