package app.galvotec.machineadssync

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Mirrors the files that the ads manifest lists into the target root. The manifest is
 * {"restartPolicy": "...", "files": [{"path": "ads/a.mp4", "url": "...", "sha256": "<hex>"}]};
 * path is relative to the target root, url absolute or relative to the manifest URL.
 */
class MachineAdsSyncEngine {
    // Blocks until done and throws on any failure; a failed sync prunes nothing.
    fun sync(manifestUrl: String, targetRoot: String, log: (String) -> Unit): SyncResult {
        val base = URL(manifestUrl)
        val manifest = JSONObject(base.openStream().use { it.readBytes().decodeToString() })
        val files = manifest.getJSONArray("files")
        log("Manifest fetched: ${files.length()} files")

        val root = File(targetRoot)
        root.mkdirs()
        val listed = mutableSetOf<String>()
        var applied = 0
        for (i in 0 until files.length()) {
            val entry = files.getJSONObject(i)
            val path = entry.getString("path")
            val sha256 = entry.getString("sha256")
            val target = File(root, path)
            listed += target.canonicalPath
            // A local copy that already matches is not downloaded again.
            if (target.isFile && sha256Of(target.inputStream()).equals(sha256, ignoreCase = true)) continue

            target.parentFile?.mkdirs()
            val temp = File(target.parentFile, "${target.name}.part")
            val actual = sha256Of(URL(base, entry.getString("url")).openStream(), temp)
            if (!actual.equals(sha256, ignoreCase = true)) {
                temp.delete()
                throw IOException("Checksum mismatch for $path")
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            applied++
            log("Updated $path")
        }

        var pruned = 0
        root.walkTopDown().filter { it.isFile && it.canonicalPath !in listed }.forEach { stale ->
            if (stale.delete()) {
                pruned++
                log("Removed ${stale.relativeTo(root).path}")
            }
        }

        return SyncResult(
            restartPolicy = manifest.optString("restartPolicy", "none"),
            appliedCount = applied,
            prunedCount = pruned,
            changed = applied + pruned > 0,
        )
    }

    // Hex SHA-256 of the stream, which is copied to copyTo on the way when given.
    private fun sha256Of(input: InputStream, copyTo: File? = null): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        copyTo?.outputStream().use { out ->
            DigestInputStream(input, digest).use { stream ->
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    out?.write(buffer, 0, read)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
