/*
 * Lists the .wav files inside folders named Audio under filesDir/Records, newest first, and plays
 * one at a time with a single MediaPlayer. Taps reach togglePlayback through the adapter's
 * callback, which first releases the current player and then either stops (same file) or plays the
 * tapped one. releaseMediaPlayer clears mediaPlayer and playingFile together, and runs on
 * completion, on error, on a failed start and in onDestroy.
 */
package com.lormemex.trans.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lormemex.trans.R
import com.lormemex.trans.manager.RecordManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 录音调试页面：列出所有录音文件（filesDir/Records/<用户>/<记录>/Audio 下的 .wav），点击播放
 */
class AudioDebugActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AudioDebugActivity"
    }

    private lateinit var backButton: ImageView
    private lateinit var audioFilesRecyclerView: RecyclerView

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only once prepare and start have returned, and togglePlayback compares it with the
     * tapped file to choose between stopping and switching.
     */
    private var playingFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_debug)

        backButton = findViewById(R.id.backButton)
        audioFilesRecyclerView = findViewById(R.id.audioFilesRecyclerView)

        backButton.setOnClickListener {
            finish()
        }

        val audioFiles = findAudioFiles()
        Log.d(TAG, "找到 ${audioFiles.size} 个录音文件")
        if (audioFiles.isEmpty()) {
            Toast.makeText(this, "没有录音文件", Toast.LENGTH_SHORT).show()
        }

        audioFilesRecyclerView.layoutManager = LinearLayoutManager(this)
        audioFilesRecyclerView.adapter = AudioFileAdapter(audioFiles) { file ->
            togglePlayback(file)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseMediaPlayer()
    }

    /**
     * Every user's and record's Audio folder is searched; the newest file comes first.
     */
    private fun findAudioFiles(): List<File> {
        val recordsDir = File(filesDir, "Records")
        // If Records does not exist, nothing is listed, since the isFile filter drops every entry
        // that is not an existing file; the file written last comes first.
        return recordsDir.walkTopDown()
            .filter { it.isFile && it.parentFile?.name == "Audio" && it.name.endsWith(".wav", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .toList()
    }

    /**
     * 点击正在播放的文件停止播放，点击其他文件切换播放
     */
    private fun togglePlayback(file: File) {
        // Read before releaseMediaPlayer clears playingFile. File equality compares paths: tapping
        // a.wav while a.wav plays gives true and just stops, while tapping b.wav releases a.wav's
        // player and goes on to play b.wav.
        val wasPlaying = playingFile == file
        releaseMediaPlayer()
        if (wasPlaying) return

        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                // When playback ends by itself the player is freed and playingFile cleared, so the
                // next tap on that file plays it from the start.
                setOnCompletionListener {
                    releaseMediaPlayer()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "播放错误: what=$what, extra=$extra")
                    Toast.makeText(this@AudioDebugActivity, "播放错误", Toast.LENGTH_SHORT).show()
                    releaseMediaPlayer()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // prepare is synchronous, so start can follow at once; an exception from
                // setDataSource, prepare or start goes to the catch below.
                prepare()
                start()
            }
            playingFile = file
            Toast.makeText(this, "正在播放: ${file.name}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "无法播放录音文件: ${file.absolutePath}", e)
            Toast.makeText(this, "无法播放录音文件", Toast.LENGTH_SHORT).show()
            releaseMediaPlayer()
        }
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        playingFile = null
    }

    private class AudioFileAdapter(
        private val files: List<File>,
        private val onItemClick: (File) -> Unit
    ) : RecyclerView.Adapter<AudioFileAdapter.AudioFileViewHolder>() {

        /**
         * One formatter serves every row, since binds run one at a time on the main thread.
         */
        private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioFileViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_audio_file, parent, false)
            return AudioFileViewHolder(view)
        }

        override fun onBindViewHolder(holder: AudioFileViewHolder, position: Int) {
            val file = files[position]
            holder.fileNameTextView.text = file.name
            holder.fileSizeTextView.text = RecordManager.getInstance(holder.itemView.context)
                .formatFileSize(file.length())
            holder.fileDateTextView.text = dateFormatter.format(Date(file.lastModified()))
            // The listener is replaced on every bind, so a recycled holder always reports the file
            // at its current position.
            holder.itemView.setOnClickListener {
                onItemClick(file)
            }
        }

        override fun getItemCount(): Int = files.size

        class AudioFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val fileNameTextView: TextView = itemView.findViewById(R.id.fileNameTextView)
            val fileSizeTextView: TextView = itemView.findViewById(R.id.fileSizeTextView)
            val fileDateTextView: TextView = itemView.findViewById(R.id.fileDateTextView)
        }
    }
}
