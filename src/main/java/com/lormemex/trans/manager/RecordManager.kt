/*
 * Keeps each record as a folder under filesDir/Records/<userId>/<recordId>, with Audio and Images
 * subfolders, an info.json holding the record's metadata and a note.json holding its note text.
 * Metadata reads go through getRecordInfo, which checks an in-memory ConcurrentHashMap keyed by
 * recordId and falls back to parsing info.json. Every field setter follows the same path: read
 * with getRecordInfo, copy the data object, then call updateRecordInfo, which stamps updatedAt,
 * replaces the cache entry and rewrites info.json. Listing, filtering, search and statistics all
 * rescan the current user's folder through getAllRecordInfos. The user ID is read again on every
 * path lookup, so which folder is used depends on UserManager at call time.
 */
package com.lormemex.trans.manager

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 记录管理器
 * 
 * 职能说明：
 * - 管理记录相关的文件夹结构、记录信息与笔记内容
 * - 使用协程来处理耗时操作，确保主线程不会被阻塞
 * 
 * 可能发生错误：
 * - 磁盘空间不足导致创建失败
 * - 文件夹名称包含非法字符
 * - 权限不足导致无法读写
 */
class RecordManager private constructor(private val context: Context) {
    
    /**
     * These names define the on-disk layout, and they are also the keys that saveRecordInfo writes
     * and loadRecordInfo reads back, so renaming any of them changes where existing records are
     * found.
     */
    companion object {
        private const val TAG = "RecordManager"
        private const val RECORDS_FOLDER = "Records"
        private const val AUDIO_FOLDER = "Audio"
        private const val IMAGES_FOLDER = "Images"
        private const val INFO_FILE = "info.json"
        private const val NOTE_FILE = "note.json"
        /**
         * Used as the user folder name whenever UserManager returns null, so records made without
         * a user live under Records/public.
         */
        private const val DEFAULT_USER_ID = "public"
        
        /**
         * Volatile makes sure that a thread reading INSTANCE outside the synchronized block sees a
         * fully constructed manager.
         */
        @Volatile
        private var INSTANCE: RecordManager? = null
        
        /**
         * Double-checked locking: the lock is only taken while INSTANCE is still null. Only the
         * application context is kept, so the singleton never holds an Activity; the context
         * passed on later calls is ignored.
         */
        fun getInstance(context: Context): RecordManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RecordManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    // 使用ConcurrentHashMap实现线程安全的缓存，避免并发访问时的数据不一致
    private val recordInfosCache: ConcurrentHashMap<String, RecordInfo> = ConcurrentHashMap()
    /**
     * Lazy, so UserManager is looked up only on the first path resolution and not when the manager
     * is constructed.
     */
    private val userManager by lazy { UserManager.getInstance(context) }
    // ISO8601时间格式化器，用于JSON序列化/反序列化（每次新建：SimpleDateFormat 不能在两个线程间共用）
    private val iso8601Formatter get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // The pattern writes 'Z' as a literal character, so the formatter must use UTC for that
        // suffix to be true; parsing also reads the text as UTC. Example: 08:30 local time in
        // UTC+8 is stored as ...T00:30:00Z.
        timeZone = TimeZone.getTimeZone("UTC")
    }
    // 本地时间格式化器
    private val localDisplayFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    /**
     * 获取当前用户ID，如果用户ID为空则使用默认值
     */
    private fun getCurrentUserId(): String = userManager.getUserId() ?: DEFAULT_USER_ID
    
    /**
     * 获取记录信息文件路径
     */
    private fun getRecordInfoFilePath(recordId: String): String {
        // Example: with no user ID and a recordId of abc, this resolves to
        // <filesDir>/Records/public/abc/info.json.
        return File(File(File(context.filesDir, RECORDS_FOLDER), getCurrentUserId()), recordId).let {
            File(it, INFO_FILE).absolutePath
        }
    }
    
    /**
     * 获取笔记文件路径
     */
    private fun getNoteFilePath(recordId: String): String {
        // note.json sits next to info.json in the record folder itself, not inside Audio or
        // Images.
        return File(File(File(context.filesDir, RECORDS_FOLDER), getCurrentUserId()), recordId).let {
            File(it, NOTE_FILE).absolutePath
        }
    }

    /**
     * 获取录制路径 - 私有方法
     */
    private fun getRecordFolderPath(recordId: String): String {
        // The base for every per-record path. Because the user ID is read on each call, the same
        // recordId resolves to different folders for different users.
        return File(File(context.filesDir, RECORDS_FOLDER), getCurrentUserId()).let { userDir ->
            File(userDir, recordId).absolutePath
        }
    }
    
    /**
     * 获取录音文件目录路径 - 公共方法
     */
    fun getAudioFolderPath(recordId: String): String {
        // Only builds the path and creates nothing; the folder exists only after
        // createFoldersForRecord has run or the caller creates it.
        return File(File(getRecordFolderPath(recordId)), AUDIO_FOLDER).absolutePath
    }
    
    /**
     * 获取图片文件目录路径 - 私有方法
     */
    private fun getImageFolderPath(recordId: String): String {
        return File(File(getRecordFolderPath(recordId)), IMAGES_FOLDER).absolutePath
    }
    
    /**
     * 创建记录所需的文件夹结构
     * 
     * 职能：
     * - 为记录创建完整的文件夹结构（记录文件夹、录音文件夹、图片文件夹）
     * - 必须在IO线程中执行，避免阻塞主线程
     * 
     * 可能发生错误：
     * - 磁盘空间不足
     * - 文件夹已存在但无法访问
     * - 权限不足
     * - 文件系统错误
     * 
     * @param recordId 记录ID，用作文件夹名称
     * @return Boolean 创建成功返回true，失败返回false
     */
    suspend fun createFoldersForRecord(recordId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // mkdirs creates any missing parents, so the first call for a user also creates
            // Records/<userId>.
            val recordFolder = File(getRecordFolderPath(recordId))
            val audioFolder = File(recordFolder, AUDIO_FOLDER)
            val imageFolder = File(recordFolder, IMAGES_FOLDER)
            
            // 使用mkdirs()创建完整的目录结构，即使父目录不存在
            recordFolder.mkdirs()
            audioFolder.mkdirs()
            imageFolder.mkdirs()
            
            Log.d(TAG, "成功创建文件夹结构:")
            Log.d(TAG, "  记录文件夹: ${recordFolder.absolutePath}")
            Log.d(TAG, "  录音文件夹: ${audioFolder.absolutePath}")
            Log.d(TAG, "  图片文件夹: ${imageFolder.absolutePath}")
            
            // mkdirs returns false when a folder already exists, so the folders themselves are checked.
            recordFolder.isDirectory && audioFolder.isDirectory && imageFolder.isDirectory
        } catch (e: Exception) {
            // Any exception, for example a SecurityException, is turned into false instead of
            // reaching the caller.
            Log.e(TAG, "创建文件夹失败", e)
            false
        }
    }
    
    /**
     * 创建记录信息
     * 
     * 职能：
     * - 创建新的记录信息对象，生成唯一ID和当前时间戳
     * - 自动创建所需的文件夹结构
     * - 返回完整的记录信息对象
     * 
     * 可能发生错误：
     * - 文件夹创建失败
     * - 内存不足
     * 
     * @param title 记录标题
     * @param noteType 笔记类型
     * @return RecordInfo 创建的记录信息
     */
    suspend fun createRecordInfo(title: String, noteType: NoteType = NoteType.NOTE): RecordInfo = withContext(Dispatchers.IO) {
        // A random UUID is used as the folder name, so the user-supplied title never becomes part
        // of a file path.
        val recordId = UUID.randomUUID().toString()
        val now = Date()
        
        // createdAt and updatedAt share the same Date, so a new record has equal timestamps until
        // its first update.
        val recordInfo = RecordInfo(
            recordId = recordId,
            title = title,
            createdAt = now,
            updatedAt = now,
            type = noteType
        )
        
        // 创建文件夹
        val foldersCreated = createFoldersForRecord(recordId)
        // A folder failure is only logged and creation continues. saveRecordInfo makes info.json's
        // parent directories itself, so the metadata can still be written.
        if (!foldersCreated) {
            Log.w(TAG, "创建记录文件夹失败，记录ID: $recordId")
        }
        
        // 保存信息到本地文件
        saveRecordInfo(recordInfo)
        
        // 缓存记录信息
        recordInfosCache[recordId] = recordInfo
        
        // The generated recordId inside this object is the key that every other method needs.
        recordInfo
    }
    
    /**
     * 获取记录信息
     * 
     * 职能：
     * - 根据记录ID获取记录信息
     * - 优先从内存缓存获取，如果没有则从文件加载
     * - 自动缓存加载的记录信息
     * 
     * 可能发生错误：
     * - 文件不存在或无法访问
     * - JSON解析错误
     * - 内存不足
     * 
     * @param recordId 记录ID
     * @return RecordInfo? 记录信息，如果不存在则返回null
     */
    suspend fun getRecordInfo(recordId: String): RecordInfo? = withContext(Dispatchers.IO) {
        // 首先尝试从内存缓存获取
        val cachedInfo = recordInfosCache[recordId]
        // A cache hit returns without reading the disk, so edits made to info.json by other means
        // are not seen while an entry is cached.
        if (cachedInfo != null) {
            return@withContext cachedInfo
        }
        
        // 如果缓存中没有，尝试从文件加载
        val recordInfo = loadRecordInfo(recordId)
        // Only a successful load is cached; a missing or unparseable file yields null, and the
        // next call tries the disk again.
        if (recordInfo != null) {
            recordInfosCache[recordId] = recordInfo
        }
        
        recordInfo
    }
    
    /**
     * 更新记录信息
     * 
     * 职能：
     * - 更新记录信息并自动设置更新时间
     * - 同时更新内存缓存和本地文件
     * - 确保数据一致性
     * 
     * 可能发生错误：
     * - 文件写入失败
     * - 磁盘空间不足
     * - JSON序列化错误
     * - 内存不足
     * 
     * @param recordInfo 要更新的记录信息
     * @return Int 保存时日志调用的返回值
     */
    suspend fun updateRecordInfo(recordInfo: RecordInfo): Int = withContext(Dispatchers.IO) {
        // Any updatedAt on the argument is replaced with the current time. The cache is updated
        // before the file, and because saveRecordInfo swallows errors, the cache can hold values
        // that never reached disk. The Int returned is whatever Log.d or Log.e returned inside
        // saveRecordInfo.
        val updatedRecordInfo = recordInfo.copy(updatedAt = Date())
        
        // 更新缓存
        recordInfosCache[recordInfo.recordId] = updatedRecordInfo
        
        // 更新本地文件
        saveRecordInfo(updatedRecordInfo)
    }
    
    /**
     * 删除记录信息
     * 
     * 职能：
     * - 删除记录文件夹及其所有内容（包括录音文件、图片文件等）
     * - 从内存缓存中移除记录信息
     * - 清理相关资源
     * 
     * 可能发生错误：
     * - 文件删除失败（文件被占用、权限不足）
     * - 内存不足
     * 
     * @param recordId 记录ID
     * @return Int 日志调用的返回值
     */
    suspend fun deleteRecordInfo(recordId: String): Int = withContext(Dispatchers.IO) {
        try {
            // Deleting the record folder removes Audio, Images, info.json and note.json together.
            val recordFolder = File(getRecordFolderPath(recordId))
            if (recordFolder.exists()) {
                // The boolean result of deleteRecursively is not checked, so the cache entry is
                // removed and the deletion is logged even if some files remain.
                recordFolder.deleteRecursively()
            }
            
            recordInfosCache.remove(recordId)
            Log.d(TAG, "删除记录信息: $recordId")
        } catch (e: Exception) {
            Log.e(TAG, "删除记录信息失败", e)
        }
    }
    
    /**
     * 获取所有记录信息
     * 
     * 职能：
     * - 获取当前用户的所有记录信息
     * - 按创建时间降序排列
     * - 遍历文件夹并加载每个记录的信息
     * 
     * 可能发生错误：
     * - 文件夹访问错误
     * - 批量加载时内存不足
     * - 部分记录信息加载失败
     * 
     * @return List<RecordInfo> 所有记录信息列表
     */
    suspend fun getAllRecordInfos(): List<RecordInfo> = withContext(Dispatchers.IO) {
        try {
            val userFolder = File(File(context.filesDir, RECORDS_FOLDER), getCurrentUserId())
            // A user who has never created a record has no folder yet, and gets an empty list.
            if (!userFolder.exists()) {
                return@withContext emptyList()
            }
            
            // Every subdirectory name is treated as a recordId. Folders without a readable
            // info.json load as null and are dropped, and if listFiles returns null the result is
            // empty. Loading through getRecordInfo fills the cache. Example: records created at
            // 10:00 and 11:00 come back with 11:00 first.
            userFolder.listFiles()?.filter { it.isDirectory }?.mapNotNull { folder ->
                getRecordInfo(folder.name)
            }?.sortedByDescending { it.createdAt } ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "获取所有记录信息失败", e)
            emptyList()
        }
    }
    
    /**
     * 获取活跃记录信息
     * 
     * 职能：
     * - 获取状态为ACTIVE的记录信息
     * - 过滤掉已完成和已归档的记录
     * 
     * @return List<RecordInfo> 活跃记录信息列表
     */
    suspend fun getActiveRecordInfos(): List<RecordInfo> = withContext(Dispatchers.IO) {
        // Each call rescans and reloads the whole user folder; the filtering happens in memory
        // afterward.
        getAllRecordInfos().filter { it.status == RecordStatus.ACTIVE }
    }
    
    /**
     * 获取指定状态的记录信息
     * 
     * 职能：
     * - 根据记录状态筛选记录信息
     * 
     * @param status 记录状态
     * @return List<RecordInfo> 指定状态的记录信息列表
     */
    suspend fun getRecordInfos(status: RecordStatus): List<RecordInfo> = withContext(Dispatchers.IO) {
        // Exact enum match, filtered from a full scan in the same way as getActiveRecordInfos.
        getAllRecordInfos().filter { it.status == status }
    }
    
    /**
     * 获取指定笔记类型的记录信息
     * 
     * 职能：
     * - 根据笔记类型筛选记录信息
     * 
     * @param noteType 笔记类型
     * @return List<RecordInfo> 指定类型的记录信息列表
     */
    suspend fun getRecordInfos(noteType: NoteType): List<RecordInfo> = withContext(Dispatchers.IO) {
        // Filters on the type field stored in info.json; types that could not be read already fell
        // back to NOTE during loading.
        getAllRecordInfos().filter { it.type == noteType }
    }
    
    /**
     * 更新录音时长
     * 
     * 职能：
     * - 设置记录的总录音时长
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param duration 录音时长
     */
    suspend fun updateRecordDuration(recordId: String, duration: Long): Unit = withContext(Dispatchers.IO) {
        // An unknown recordId makes this a silent no-op. On success updatedAt moves as well,
        // because it goes through updateRecordInfo.
        getRecordInfo(recordId)?.let { recordInfo ->
            val updatedRecordInfo = recordInfo.copy(
                totalDuration = duration,
            )
            updateRecordInfo(updatedRecordInfo)
        }
    }
    
    /**
     * 更新录音文件计数
     * 
     * 职能：
     * - 设置记录的录音文件个数
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param count 录音文件个数
     */
    suspend fun updateAudioFileCount(recordId: String, count: Int): Unit = withContext(Dispatchers.IO) {
        // Stores the count the caller supplies; it does not count the files in the Audio folder.
        getRecordInfo(recordId)?.let { recordInfo ->
            val updatedRecordInfo = recordInfo.copy(
                audioFileCount = count,
            )
            updateRecordInfo(updatedRecordInfo)
        }
    }
    
    /**
     * 更新图片文件计数
     * 
     * 职能：
     * - 设置记录的图片文件个数
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param count 图片文件个数
     */
    suspend fun updateImageFileCount(recordId: String, count: Int): Unit = withContext(Dispatchers.IO) {
        // Same read-copy-update path as updateAudioFileCount; the Images folder is not inspected.
        getRecordInfo(recordId)?.let { recordInfo ->
            val updatedRecordInfo = recordInfo.copy(
                imageFileCount = count,
            )
            updateRecordInfo(updatedRecordInfo)
        }
    }
    
    /**
     * 更新记录大小
     * 
     * 职能：
     * - 设置记录的大小
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param size 记录大小
     */
    suspend fun updateRecordSize(recordId: String, size: Long): Unit = withContext(Dispatchers.IO) {
        // Stores the value the caller passes. getRecordSize measures the folder on disk and is
        // separate, so the two can differ until a caller stores the measured value here.
        getRecordInfo(recordId)?.let { recordInfo ->
            val updatedRecordInfo = recordInfo.copy(
                recordSize = size,
            )
            updateRecordInfo(updatedRecordInfo)
        }
    }
    
    /**
     * 更新录音状态
     * 
     * 职能：
     * - 设置记录的录音状态
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param status 录音状态
     */
    suspend fun updateRecordStatus(recordId: String, status: RecordStatus): Unit = withContext(Dispatchers.IO) {
        // Any status can be set from any other; no transition rules are checked.
        getRecordInfo(recordId)?.let { recordInfo ->
            updateRecordInfo(recordInfo.copy(status = status))
        }
    }
    
    /**
     * 添加标签
     * 
     * 职能：
     * - 为记录添加标签
     * - 避免重复添加相同标签
     * 
     * @param recordId 记录ID
     * @param tag 标签名称
     */
    suspend fun addTag(recordId: String, tag: String): Unit = withContext(Dispatchers.IO) {
        // The duplicate check is an exact, case-sensitive match. Because of it, adding an existing
        // tag writes nothing and leaves updatedAt unchanged.
        getRecordInfo(recordId)?.let { recordInfo ->
            if (!recordInfo.tags.contains(tag)) {
                val newTags = recordInfo.tags.toMutableList().apply { add(tag) }
                updateRecordInfo(recordInfo.copy(tags = newTags))
            }
        }
    }
    
    /**
     * 移除标签
     * 
     * 职能：
     * - 从记录中移除指定标签
     * 
     * @param recordId 记录ID
     * @param tag 标签名称
     */
    suspend fun removeTag(recordId: String, tag: String): Unit = withContext(Dispatchers.IO) {
        // Removes every copy of the tag. The record is rewritten and updatedAt stamped even if the
        // tag was absent.
        getRecordInfo(recordId)?.let { recordInfo ->
            val newTags = recordInfo.tags.toMutableList().apply { removeAll { it == tag } }
            updateRecordInfo(recordInfo.copy(tags = newTags))
        }
    }
    
    /**
     * 设置记录标题
     * 
     * 职能：
     * - 更新记录标题
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param title 新标题
     */
    suspend fun setTitle(recordId: String, title: String): Unit = withContext(Dispatchers.IO) {
        getRecordInfo(recordId)?.let { recordInfo ->
            updateRecordInfo(recordInfo.copy(title = title))
        }
    }
    
    /**
     * 设置记录笔记
     * 
     * 职能：
     * - 更新记录笔记内容
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param notes 新笔记内容
     */
    suspend fun setNotes(recordId: String, notes: String): Unit = withContext(Dispatchers.IO) {
        // This sets the notes field inside info.json, which is separate from the note.json content
        // handled by saveNoteContent and getNoteContent.
        getRecordInfo(recordId)?.let { recordInfo ->
            updateRecordInfo(recordInfo.copy(notes = notes))
        }
    }
    
    /**
     * 设置语言对标
     * 
     * 职能：
     * - 更新记录的语言对标
     * - 自动更新时间戳
     * 
     * @param recordId 记录ID
     * @param languagePair 语言对标
     */
    suspend fun setLanguagePair(recordId: String, languagePair: String?): Unit = withContext(Dispatchers.IO) {
        // Passing null clears the pair: org.json drops a key that is put with a null value, and
        // loading then reads the missing key back as null.
        getRecordInfo(recordId)?.let { recordInfo ->
            updateRecordInfo(recordInfo.copy(languagePair = languagePair))
        }
    }
    
    /**
     * 更新笔记类型
     * 
     * 职能：
     * - 更新记录的笔记类型
     * 
     * @param recordId 记录ID
     * @param noteType 新的笔记类型
     */
    suspend fun updateRecordType(recordId: String, noteType: NoteType): Unit = withContext(Dispatchers.IO) {
        getRecordInfo(recordId)?.let { recordInfo ->
            updateRecordInfo(recordInfo.copy(type = noteType))
            // Logged only when the record exists, because it runs inside the let block.
            Log.d(TAG, "更新记录类型: $recordId, 新类型: ${noteType.displayName}")
        }
    }
    
    /**
     * 保存笔记内容到文件
     * 
     * 职能：
     * - 将笔记内容直接保存到用户文件夹中的note.json文件
     * - 确保文件夹存在
     * 
     * @param recordId 记录ID
     * @param content 笔记内容
     * @return Int 日志调用的返回值
     */
    suspend fun saveNoteContent(recordId: String, content: String) = withContext(Dispatchers.IO) {
        try {
            // Writes note.json directly, without touching info.json, so the record's updatedAt
            // does not change when only the note changes.
            val noteFile = File(getNoteFilePath(recordId))
            // Creates the record folder if it is missing, so a note can be saved before
            // createFoldersForRecord has run.
            noteFile.parentFile?.mkdirs()
            // The whole file is replaced with the new content; nothing is appended.
            noteFile.writeText(content, Charsets.UTF_8)
            
            Log.d(TAG, "笔记内容: $content")
            Log.d(TAG, "笔记内容已保存到: ${noteFile.absolutePath}")
        } catch (e: Exception) {
            // Errors are logged and not rethrown; the Int returned is the log call's result either
            // way.
            Log.e(TAG, "保存笔记内容失败", e)
        }
    }
    
    /**
     * 从文件加载笔记内容
     * 
     * 职能：
     * - 从用户文件夹中的note.json文件读取笔记内容
     * 
     * @param recordId 记录ID
     * @return String 笔记内容，如果加载失败或文件不存在则返回空字符串
     */
    suspend fun getNoteContent(recordId: String): String = withContext(Dispatchers.IO) {
        try {
            val noteFile = File(getNoteFilePath(recordId))
            // A missing file returns the same empty string as an empty note, so callers cannot
            // tell the two apart.
            if (noteFile.exists()) {
                val content = noteFile.readText(Charsets.UTF_8)
                Log.d(TAG, "成功加载笔记内容: $recordId")
                content
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载笔记内容失败", e)
            ""
        }
    }
    
    /**
     * 搜索记录信息
     * 
     * 职能：
     * - 根据关键词搜索记录信息
     * - 搜索范围包括：标题、笔记内容、标签、语言对标
     * - 不区分大小写匹配
     * 
     * @param query 搜索关键词
     * @return List<RecordInfo> 匹配的记录信息列表
     */
    suspend fun searchRecords(query: String): List<RecordInfo> = withContext(Dispatchers.IO) {
        // The nullable fields use == true so that null never matches. note.json text is not
        // searched. With an empty query, every record that has a non-null title, notes or
        // languagePair, or at least one tag, matches.
        getAllRecordInfos().filter { recordInfo ->
            recordInfo.title?.contains(query, ignoreCase = true) == true ||
            recordInfo.notes?.contains(query, ignoreCase = true) == true ||
            recordInfo.tags.any { it.contains(query, ignoreCase = true) } ||
            recordInfo.languagePair?.contains(query, ignoreCase = true) == true
        }
    }
    
    /**
     * 获取记录统计信息
     * 
     * 职能：
     * - 统计记录总数、总录音时长、记录总大小
     * - 统计记录状态分布（活跃、已完成、已归档）
     * - 统计记录类型分布（笔记、翻译、识别）
     * 
     * @return Map<String, Any> 统计信息映射
     */
    suspend fun getRecordStatistics(): Map<String, Any> = withContext(Dispatchers.IO) {
        // One scan feeds all the counts, so they describe the same snapshot of records.
        val allRecords = getAllRecordInfos()
        
        // Type counts cover only the three listed NoteType values, and the sums add up the stored
        // fields rather than measuring the disk.
        mapOf(
            "totalRecords" to allRecords.size,
            "activeRecords" to allRecords.count { it.status == RecordStatus.ACTIVE },
            "completedRecords" to allRecords.count { it.status == RecordStatus.COMPLETED },
            "archivedRecords" to allRecords.count { it.status == RecordStatus.ARCHIVED },
            "noteRecords" to allRecords.count { it.type == NoteType.NOTE },
            "translationRecords" to allRecords.count { it.type == NoteType.TRANSLATION },
            "recognitionRecords" to allRecords.count { it.type == NoteType.RECOGNITION },
            "totalDuration" to allRecords.sumOf { it.totalDuration },
            "totalSize" to allRecords.sumOf { it.recordSize }
        )
    }
    
    /**
     * 检查文件夹是否存在
     * 
     * @param recordId 记录ID
     * @return Boolean 如果文件夹存在返回true
     */
    fun folderExists(recordId: String): Boolean {
        // Not suspending, so this file check runs on the caller's thread.
        return File(getRecordFolderPath(recordId)).exists()
    }
    
    /**
     * 获取记录文件夹总大小
     * 
     * @param recordId 记录ID
     * @return Long 文件夹总大小（字节）
     */
    suspend fun getRecordSize(recordId: String): Long = withContext(Dispatchers.IO) {
        try {
            val recordFolder = File(getRecordFolderPath(recordId))
            if (recordFolder.exists()) {
                // walkTopDown also visits the folder and its subdirectories; only regular files
                // add their length. Example: 1000 bytes of audio plus a 300-byte info.json gives
                // 1300.
                recordFolder.walkTopDown().sumOf { file ->
                    if (file.isFile) file.length() else 0L
                }
            } else {
                0L
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取记录大小失败", e)
            0L
        }
    }
    
    /**
     * 格式化文件大小
     * 
     * @param bytes 文件大小（字节）
     * @return String 格式化后的文件大小字符串
     */
    fun formatFileSize(bytes: Long): String {
        // The thresholds are powers of 1024, and the largest one still fits in an Int.
        // String.format uses the default locale, so the decimal separator can be a comma. Example:
        // 1536 gives 1.50 KB and 1023 gives 1023 B.
        return when {
            bytes >= 1024 * 1024 * 1024 -> String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> String.format("%.2f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }
    
    /**
     * 格式化时长
     * 
     * @param seconds 时长（秒）
     * @return String 格式化后的时长字符串
     */
    fun formatDuration(seconds: Long): String {
        // Example: 3725 seconds is 1 hour, 2 minutes and 5 seconds, giving 01:02:05; 125 seconds
        // has no hours and gives 02:05.
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        
        return when {
            hours > 0 -> String.format("%02d:%02d:%02d", hours, minutes, secs)
            else -> String.format("%02d:%02d", minutes, secs)
        }
    }
    
    // ==================== 私有辅助方法 ====================
    
    /**
     * 保存记录信息到本地文件
     * 
     * 职能：
     * - 将记录信息序列化为JSON格式
     * - 保存到指定路径的info.json文件
     * - 处理所有字段的序列化
     * 
     * 可能发生错误：
     * - 文件写入失败
     * - 磁盘空间不足
     * - JSON序列化错误
     */
    private suspend fun saveRecordInfo(recordInfo: RecordInfo) = withContext(Dispatchers.IO) {
        try {
            // The keys written here must match the ones loadRecordInfo reads. A null title, notes
            // or languagePair drops its key entirely, and status and type are stored through their
            // value strings.
            val jsonObject = JSONObject().apply {
                put("recordId", recordInfo.recordId)
                put("title", recordInfo.title)
                put("createdAt", iso8601Formatter.format(recordInfo.createdAt))
                put("updatedAt", iso8601Formatter.format(recordInfo.updatedAt))
                put("totalDuration", recordInfo.totalDuration)
                put("audioFileCount", recordInfo.audioFileCount)
                put("imageFileCount", recordInfo.imageFileCount)
                put("recordSize", recordInfo.recordSize)
                put("status", recordInfo.status.value)
                put("type", recordInfo.type.value)
                put("notes", recordInfo.notes)
                put("languagePair", recordInfo.languagePair)
                
                val tagsArray = JSONArray()
                recordInfo.tags.forEach { tagsArray.put(it) }
                put("tags", tagsArray)
            }
            
            // Making the parent directories here lets the save succeed even when
            // createFoldersForRecord failed earlier.
            val infoFile = File(getRecordInfoFilePath(recordInfo.recordId))
            infoFile.parentFile?.mkdirs()
            // The whole info.json is rewritten on every save, so all fields are always written
            // together.
            infoFile.writeText(jsonObject.toString(), Charsets.UTF_8)
            
            Log.d(TAG, "记录信息已保存到: ${infoFile.absolutePath}")
        } catch (e: Exception) {
            // Errors are swallowed, so callers get Log.e's Int back instead of an exception.
            Log.e(TAG, "保存记录信息失败", e)
        }
    }
    
    /**
     * 从本地文件加载记录信息
     * 
     * 职能：
     * - 从info.json文件读取JSON数据
     * - 反序列化为RecordInfo对象
     * - 处理所有字段的反序列化和默认值
     * 
     * 可能发生错误：
     * - 文件不存在或无法访问
     * - JSON格式错误
     * - 字段类型不匹配
     * 
     * @param recordId 记录ID
     * @return RecordInfo? 记录信息，如果加载失败则返回null
     */
    private suspend fun loadRecordInfo(recordId: String): RecordInfo? = withContext(Dispatchers.IO) {
        try {
            val infoFile = File(getRecordInfoFilePath(recordId))
            // A missing file is a normal miss: it returns null without an error log.
            if (!infoFile.exists()) {
                return@withContext null
            }
            
            val jsonContent = infoFile.readText(Charsets.UTF_8)
            val jsonObject = JSONObject(jsonContent)
            
            val tags = mutableListOf<String>()
            // Tags are optional; a file without a tags array loads with an empty list.
            val tagsArray = jsonObject.optJSONArray("tags")
            if (tagsArray != null) {
                for (i in 0 until tagsArray.length()) {
                    tags.add(tagsArray.getString(i))
                }
            }
            
            // recordId, createdAt and updatedAt are required: a missing key or an unparseable date
            // throws, and the whole record loads as null. optString yields an empty string for
            // absent keys, which becomes null. An unknown status falls back to ACTIVE, and an
            // unknown type to NOTE.
            val recordInfo = RecordInfo(
                recordId = jsonObject.getString("recordId"),
                title = jsonObject.optString("title").takeIf { it.isNotEmpty() },
                createdAt = iso8601Formatter.parse(jsonObject.getString("createdAt")) ?: Date(),
                updatedAt = iso8601Formatter.parse(jsonObject.getString("updatedAt")) ?: Date(),
                totalDuration = jsonObject.optLong("totalDuration", 0L),
                audioFileCount = jsonObject.optInt("audioFileCount", 0),
                imageFileCount = jsonObject.optInt("imageFileCount", 0),
                recordSize = jsonObject.optLong("recordSize", 0L),
                status = RecordStatus.values().find { it.value == jsonObject.optString("status", "active") } ?: RecordStatus.ACTIVE,
                type = NoteType.values().find { it.value == jsonObject.optString("type", "note") } ?: NoteType.NOTE,
                notes = jsonObject.optString("notes").takeIf { it.isNotEmpty() },
                tags = tags,
                languagePair = jsonObject.optString("languagePair").takeIf { it.isNotEmpty() }
            )
            
            Log.d(TAG, "成功加载记录信息: $recordId")
            recordInfo
            
        } catch (e: Exception) {
            Log.e(TAG, "加载记录信息失败", e)
            // Returning null here means getRecordInfo does not cache the record, and
            // getAllRecordInfos leaves it out of its list.
            null
        }
    }
}
