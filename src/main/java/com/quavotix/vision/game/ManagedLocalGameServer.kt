/*
 * Keeps at most one LocalGameServer running and returns a loopback URL for a game directory.
 * startOrReuse first checks that the directory holds a readable, non-empty index.html at most
 * three levels down. It reuses the running server when that server was started for the same
 * directory and still answers a GET for the index. Otherwise it stops that server, starts a new
 * one on a port the operating system picks, and confirms it with the same check. The four fields
 * are set together after a passing check and reset together by stopCurrentServer.
 */
package com.quavotix.vision.game

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 托管的本地游戏服务器管理器
 * 
 * 负责管理本地HTML5游戏的服务器生命周期：
 * - 动态端口管理，避免端口冲突
 * - 服务器启动验证和健康检查
 * - 错误重试和自动恢复机制
 */
class ManagedLocalGameServer {
    
    companion object {
        private const val TAG = "ManagedLocalGameServer"
        /**
         * Used as both connect and read timeout, in milliseconds, for each health-check attempt.
         */
        private const val HEALTH_CHECK_TIMEOUT = 2000L
        /**
         * Pause in milliseconds after stopping the old server, before a new one is created.
         */
        private const val PORT_RELEASE_WAIT = 500L
    }
    
    private var currentServer: LocalGameServer? = null
    private var currentPort: Int = -1
    private var currentCacheDir: String? = null
    /**
     * Set to 1 when a server starts, incremented on each reuse and zeroed on stop; it is only
     * logged and reported by getStats.
     */
    private var useCount: Int = 0
    
    /**
     * 验证游戏文件完整性
     */
    private fun validateGameIntegrity(cacheDir: String): ValidationResult {
        // Each failure returns success false with a message and zero counts; a small index, or one
        // with no html or DOCTYPE marker, only logs a warning and still passes.
        try {
            val cacheDirFile = File(cacheDir)
            
            if (!cacheDirFile.exists()) {
                return ValidationResult(false, "缓存目录不存在", 0, 0L)
            }
            
            if (!cacheDirFile.isDirectory) {
                return ValidationResult(false, "路径不是目录", 0, 0L)
            }
            
            // 验证index.html存在
            val indexFile = findIndexFile(cacheDirFile, 0, 3)
            if (indexFile == null || !indexFile.exists()) {
                return ValidationResult(false, "index.html不存在", 0, 0L)
            }
            
            // 验证文件大小
            val indexSize = indexFile.length()
            if (indexSize == 0L) {
                return ValidationResult(false, "index.html文件大小为0", 0, 0L)
            }
            
            if (indexSize < 1024) {
                Log.w(TAG, "index.html文件过小: ${indexSize}bytes，可能不完整")
            }
            
            // 验证文件可读性
            try {
                val inputStream = FileInputStream(indexFile)
                inputStream.use { stream ->
                    val buffer = ByteArray(1024)
                    // A single read of at most 1024 bytes: an empty result fails, and only these
                    // bytes, decoded as UTF-8, are checked for markup.
                    val read = stream.read(buffer)
                    if (read <= 0) {
                        return ValidationResult(false, "index.html无法读取内容", 0, 0L)
                    }
                    
                    // 验证HTML结构
                    val content = String(buffer, 0, read, Charsets.UTF_8)
                    if (!content.contains("<html", ignoreCase = true) &&
                        !content.contains("<!DOCTYPE", ignoreCase = true)) {
                        Log.w(TAG, "index.html可能缺少HTML结构标记")
                    }
                }
            } catch (e: Exception) {
                return ValidationResult(false, "index.html读取失败: ${e.message}", 0, 0L)
            }
            
            // 统计文件信息
            val fileCount = countFiles(cacheDirFile)
            val totalSize = calculateDirSize(cacheDirFile)
            
            Log.d(TAG, "✅ 游戏文件验证通过: ${fileCount}个文件, ${totalSize/1024}KB")
            // The index path is taken relative to the cache directory, with forward slashes and
            // each segment URL-encoded but "/" kept, so "my game/index.html" becomes
            // "my%20game/index.html". It is the URL path for health checks and for the returned
            // URL.
            val indexPath = Uri.encode(indexFile.relativeTo(cacheDirFile).invariantSeparatorsPath, "/")
            return ValidationResult(true, null, fileCount, totalSize, indexPath)
            
        } catch (e: Exception) {
            Log.e(TAG, "文件验证异常", e)
            return ValidationResult(false, "验证过程异常: ${e.message}", 0, 0L)
        }
    }
    
    /**
     * 验证服务器状态是否有效
     */
    private fun isServerHealthy(indexPath: String): Boolean {
        return try {
            // With no recorded server or port there is nothing to probe.
            if (currentServer == null || currentPort <= 0) {
                return false
            }
            
            val url = "http://127.0.0.1:$currentPort/$indexPath"
            performHealthCheck(url)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 执行HTTP健康检查
     * HTTP响应为200或404且能读到内容时视为服务器存活
     */
    private fun performHealthCheck(url: String, maxAttempts: Int = 3): Boolean {
        // An attempt that ends without an exception but fails the test retries at once; one that
        // throws first waits 300 ms, except on the last attempt.
        for (attempt in 1..maxAttempts) {
            val connection = try {
                URL(url).openConnection() as HttpURLConnection
            } catch (e: Exception) {
                Log.w(TAG, "第${attempt}次健康检查失败: ${e.message}")
                if (attempt < maxAttempts) Thread.sleep(300)
                continue
            }
            
            try {
                connection.connectTimeout = HEALTH_CHECK_TIMEOUT.toInt()
                connection.readTimeout = HEALTH_CHECK_TIMEOUT.toInt()
                // HEAD响应不带内容，读取检查需要GET
                connection.requestMethod = "GET"
                
                var hasContent = false
                // Reading responseCode sends the request and waits for the status line, so both
                // timeouts apply here.
                val responseCode = connection.responseCode
                
                // 尝试读取内容，验证服务器真的能处理请求
                try {
                    val inputStream = connection.inputStream
                    val buffer = ByteArray(100)
                    val read = inputStream.read(buffer)
                    hasContent = read > 0
                    inputStream.close()
                } catch (e: Exception) {
                    // 读取失败视为没有内容
                }
                
                val isSuccessful = (responseCode == HttpURLConnection.HTTP_OK || 
                                  responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                
                // A status alone is not enough: the first read must return at least one byte
                // before the server counts as alive.
                if (isSuccessful && hasContent) {
                    if (attempt > 1) {
                        Log.d(TAG, "第${attempt}次健康检查通过")
                    }
                    return true
                }
                
            } catch (e: Exception) {
                Log.w(TAG, "第${attempt}次健康检查失败: ${e.message}")
                if (attempt < maxAttempts) {
                    Thread.sleep(300)
                }
            } finally {
                // Runs for every opened connection, including after an early return of true.
                connection.disconnect()
            }
        }
        
        return false
    }
    
    /**
     * 递归计算目录总大小
     */
    private fun calculateDirSize(dir: File): Long {
        var size: Long = 0
        // An unlistable directory gives null from listFiles and counts as zero bytes.
        val files = dir.listFiles() ?: return 0L
        
        for (file in files) {
            size += when {
                file.isFile -> file.length()
                file.isDirectory -> calculateDirSize(file)
                else -> 0L
            }
        }
        return size
    }
    
    /**
     * 统计目录下文件总数
     */
    private fun countFiles(dir: File): Int {
        var count = 0
        // Counts only regular files, recursing into subdirectories; an unlistable directory adds
        // 0.
        val files = dir.listFiles() ?: return 0
        
        for (file in files) {
            count += when {
                file.isFile -> 1
                file.isDirectory -> countFiles(file)
                else -> 0
            }
        }
        return count
    }

    /**
     * 提取原始URL的查询参数
     */
    private fun extractQueryString(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val query = uri.query
            if (query == null) "" else "?$query"
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 查找index.html文件，最多搜索指定深度
     */
    private fun findIndexFile(dir: File, currentDepth: Int, maxDepth: Int): File? {
        // Depth 0 is the cache directory, so maxDepth 3 covers it and three nested levels; sibling
        // order comes from listFiles, which has no guaranteed order, so with several candidates
        // any one may be found.
        if (currentDepth > maxDepth) return null
        
        val indexFile = File(dir, "index.html")
        if (indexFile.exists() && indexFile.isFile) {
            return indexFile
        }
        
        try {
            val files = dir.listFiles()?: return null
            for (file in files) {
                if (file.isDirectory) {
                    val result = findIndexFile(file, currentDepth + 1, maxDepth)
                    if (result != null) return result
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索目录异常", e)
        }
        return null
    }

    /**
     * 安全地启动或重启服务器
     * 
     * @param cacheDir 游戏缓存目录
     * @param originalUrl 原始游戏URL
     * @return 服务器信息（端口 + URL），失败返回null
     */
    @Synchronized
    fun startOrReuse(cacheDir: String, originalUrl: String): ServerInfo? {
        try {
            // 第一步：验证文件完整性
            val validationResult = validateGameIntegrity(cacheDir)
            // Validation runs on every call, reuse included, because it also supplies indexPath
            // for the URL.
            if (!validationResult.success) {
                Log.e(TAG, "游戏文件验证失败: ${validationResult.error}")
                return null
            }
            
            // 第二步：如果现有服务器健康且缓存目录相同，直接复用
            if (currentServer != null && 
                currentCacheDir == cacheDir && 
                isServerHealthy(validationResult.indexPath)) {
                
                useCount++
                val queryString = extractQueryString(originalUrl)
                val serverUrl = "http://127.0.0.1:$currentPort/${validationResult.indexPath}$queryString"
                
                Log.d(TAG, "✅ 复用现有服务器，端口: $currentPort, 使用次数: $useCount")
                return ServerInfo(currentPort, serverUrl)
            }
            
            // 第三步：停止旧服务器，等待端口释放
            stopCurrentServer()
            // The fields are already cleared; the pause gives the old listener time to release its
            // port.
            Thread.sleep(PORT_RELEASE_WAIT)
            
            // 第四步：启动新服务器
            Log.d(TAG, "启动新本地服务器...")
            // Port 0 lets the operating system choose a free port, read back through listeningPort
            // once the socket is bound; NanoHTTPD reports -1 when it is not bound.
            val newServer = LocalGameServer(cacheDir, 0)
            newServer.startServer()
            
            val assignedPort = newServer.listeningPort
            if (assignedPort <= 0) {
                Log.e(TAG, "服务器启动但未分配有效端口")
                newServer.stopServer()
                return null
            }
            
            // 第五步：进行健康检查
            val testUrl = "http://127.0.0.1:$assignedPort/${validationResult.indexPath}"
            // The new server is recorded only after this check passes, so a failed start leaves
            // all fields in their reset state.
            if (!performHealthCheck(testUrl)) {
                Log.e(TAG, "服务器健康检查失败")
                newServer.stopServer()
                return null
            }
            
            // 第六步：记录服务器信息
            currentServer = newServer
            currentPort = assignedPort
            currentCacheDir = cacheDir
            useCount = 1
            
            // 生成最终的启动URL
            val queryString = extractQueryString(originalUrl)
            val finalUrl = "http://127.0.0.1:$assignedPort/${validationResult.indexPath}$queryString"
            
            Log.d(TAG, "✅ 新服务器启动成功，端口: $assignedPort, URL: $finalUrl")
            return ServerInfo(assignedPort, finalUrl)
            
        } catch (e: Exception) {
            // Any exception along the way also stops the recorded server, so the caller gets null
            // and no half-recorded state.
            Log.e(TAG, "❌ 服务器启动失败", e)
            stopCurrentServer()
            return null
        }
    }
    
    /**
     * 停止当前的服务器
     */
    @Synchronized
    fun stopCurrentServer() {
        try {
            currentServer?.let {
                Log.d(TAG, "停止服务器，端口: $currentPort")
                it.stopServer()
            }
        } catch (e: Exception) {
            Log.e(TAG, "停止服务器异常", e)
        } finally {
            // The reset sits in finally, so even a stop that throws leaves the manager ready for a
            // fresh start.
            currentServer = null
            currentPort = -1
            currentCacheDir = null
            useCount = 0
        }
    }
    
    /**
     * 清理资源
     */
    @Synchronized
    fun cleanup() {
        Log.d(TAG, "清理服务器管理器")
        stopCurrentServer()
    }
    
    /**
     * 获取服务器状态信息
     */
    fun getStats(): Map<String, Any> {
        // Not synchronized, unlike the methods that change these fields; after a stop it reports
        // isRunning false, port -1, an empty cacheDir and useCount 0.
        return mapOf(
            "isRunning" to (currentServer != null),
            "port" to currentPort,
            "cacheDir" to (currentCacheDir ?: ""),
            "useCount" to useCount
        )
    }
}
