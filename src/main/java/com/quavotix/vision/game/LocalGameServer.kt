/*
 * Serves files from a directory tree over HTTP with NanoHTTPD. serve maps the request path to a
 * file under rootDir, refuses anything that resolves outside it or is not a regular file, and
 * sends the file whole or as a single byte range. getMimeType picks the content type from the
 * extension. addCorsHeaders is applied to each file response and to OPTIONS preflights, which get
 * an empty body. startServer and stopServer check isAlive, so repeated calls do nothing.
 */
package com.quavotix.vision.game

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * 本地服务器，用于在加载游戏时提供 HTTP 服务。
 */
class LocalGameServer(private val rootDir: String, port: Int) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "LocalGameServer"
    }

    // CORS响应头
    private fun addCorsHeaders(response: Response) {
        // Lets a page from any origin read these responses; no Allow-Credentials header is sent
        // alongside the wildcard.
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With")
    }

    // 获取文件的MIME类型
    private fun getMimeType(filename: String): String {
        // The extension is the text after the last dot, lowercased, so "Game.PNG" gives image/png;
        // a name with no dot yields "" and, like any unlisted extension, falls to
        // application/octet-stream.
        return when (filename.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "webp" -> "image/webp"
            "mp3" -> "audio/mpeg"
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            "mp4" -> "video/mp4"
            "woff" -> "application/font-woff"
            "woff2" -> "application/font-woff2"
            "ttf" -> "application/x-font-truetype"
            "otf" -> "application/x-font-truetype"
            "wasm" -> "application/wasm"
            else -> "application/octet-stream"
        }
    }

    // 处理Range请求（用于媒体文件流式传输）
    private fun serveRangeRequest(file: File, rangeHeader: String, mimeType: String): Response {
        val fileLength = file.length()
        val rangeStart: Long
        val rangeEnd: Long

        // This drops the "bytes=" prefix that the caller checked, and serves only the first of
        // several ranges. An open end such as "bytes=100-" on a 1000-byte file gives 100..999,
        // which is 900 bytes; a suffix such as "bytes=-100" gives the last 100 bytes, 900..999.
        val range = rangeHeader.substring(6).substringBefore(',').split("-")
        if (range[0].isEmpty()) {
            rangeStart = maxOf(0L, fileLength - range[1].toLong())
            rangeEnd = fileLength - 1
        } else {
            rangeStart = range[0].toLong()
            rangeEnd = if (range.size > 1 && range[1].isNotEmpty()) {
                minOf(range[1].toLong(), fileLength - 1)
            } else {
                fileLength - 1
            }
        }
        // Rejects a start at or past the end, such as "bytes=1000-" on a 1000-byte file, and a
        // reversed range such as "bytes=500-200", answering 416 with the total size in
        // Content-Range.
        if (rangeStart >= fileLength || rangeEnd < rangeStart) {
            val response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
            response.addHeader("Content-Range", "bytes */$fileLength")
            return response
        }

        // Both ends are inclusive, so 100..999 is 900 bytes; NanoHTTPD sends exactly contentLength
        // bytes from the stream once it has been moved to rangeStart.
        val contentLength = rangeEnd - rangeStart + 1
        val inputStream = FileInputStream(file)
        inputStream.skip(rangeStart)

        val response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, contentLength)
        response.addHeader("Content-Range", "bytes $rangeStart-$rangeEnd/$fileLength")
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    override fun serve(session: IHTTPSession): Response {
        // 处理OPTIONS请求（CORS预检）
        if (session.method == Method.OPTIONS) {
            // Preflight answers 200 with no body; the CORS headers tell the client the real
            // request may follow.
            val response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "")
            addCorsHeaders(response)
            return response
        }

        // NanoHTTPD keeps the query string out of session.uri, so only the path selects the file.
        var uri = session.uri
        // 移除开头的斜杠
        uri = uri.removePrefix("/")
        // 如果为空，默认返回 index.html
        if (uri.isEmpty()) {
            uri = "index.html"
        }

        val file = File(rootDir, uri)
        // 只提供根目录内的文件
        val insideRoot = file.canonicalPath.startsWith(File(rootDir).canonicalPath + File.separator)
        if (!file.exists() || !file.isFile || !insideRoot) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404 Not Found")
        }

        return try {
            val mimeType = getMimeType(file.name)

            // 检查是否是Range请求（用于媒体文件）
            val rangeHeader = session.headers["range"]

            // Only a header in "bytes=" form takes the partial path; any other Range value is
            // ignored and the whole file goes out with 200.
            val response = if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                serveRangeRequest(file, rangeHeader, mimeType)
            } else {
                newFixedLengthResponse(
                    Response.Status.OK,
                    mimeType,
                    FileInputStream(file),
                    file.length()
                )
            }

            // 添加CORS头
            addCorsHeaders(response)
            // Stops clients from reusing a stored copy, so each load fetches the files currently
            // on disk.
            response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")

            response
        } catch (e: Exception) {
            // A malformed range number from toLong or a file that cannot be opened lands here and
            // becomes a 500 whose body is the exception message; this reply gets no CORS headers.
            Log.e(TAG, "Serve error: ${e.message}")

            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                e.message
            )
        }
    }

    fun startServer() {
        if (!isAlive) {
            // 5000为套接字读取超时（毫秒）
            start(5000, false)
        }
    }

    fun stopServer() {
        if (isAlive) {
            stop()
        }
    }
}
