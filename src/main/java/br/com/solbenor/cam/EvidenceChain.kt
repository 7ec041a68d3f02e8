package br.com.solbenor.cam

import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Cadeia de custódia. Cada gravação vira um "elo":
 *   elo_n = SHA256(elo_anterior + SHA256(video) + metadados)
 * Qualquer alteração posterior num vídeo, ou em qualquer ordem/dado da cadeia,
 * quebra o elo desse ponto em diante -> a verificação acusa a adulteração.
 */
object EvidenceChain {
    private const val GENESIS = "SOLBENOR-GENESIS"

    /** Cria o JSON de custódia ao lado do vídeo e faz o append do elo na cadeia local (thread-safe). */
    @Synchronized
    fun seal(root: File, video: File, meta: JSONObject): JSONObject {
        val chain = File(root, "corrente.txt")
        // The chain file starts each line with the link hash, so the first field of the last
        // non-blank line is the previous link; an absent or empty file starts from GENESIS.
        val last = if (chain.exists()) chain.readLines().lastOrNull { it.isNotBlank() }?.substringBefore(' ') ?: GENESIS else GENESIS
        val videoHash = sha256(video)
        // The hash covers meta.toString() exactly as passed; verify rebuilds it from the saved
        // JSON, so key order and content must survive that round trip.
        val eloHash = sha256Text(last + videoHash + meta.toString())

        val json = JSONObject(meta.toString()).apply {
            put("arquivo", video.name)
            put("sha256", videoHash)
            put("anterior", last)
            put("elo", eloHash)
        }
        // The sidecar JSON is written before the chain line; if the append fails, the sidecar
        // exists with no matching link.
        File(video.parentFile, video.name + ".json").writeText(json.toString(2))
        chain.appendText("$eloHash ${video.name} $videoHash\n")
        return json
    }

    /**
     * Percorre a cadeia e devolve null se íntegra, ou o nome do primeiro vídeo adulterado.
     * Vídeos não encontrados em [dirs] não são conferidos, mas a cadeia segue pelo elo deles.
     */
    fun verify(root: File, dirs: List<File>): String? {
        val chain = File(root, "corrente.txt")
        if (!chain.exists()) return null
        var last = GENESIS
        for (line in chain.readLines().filter { it.isNotBlank() }) {
            // Lines are "elo name videoHash"; a line with fewer than three fields throws here.
            val (hash, name, videoHash) = line.split(' ', limit = 3)
            val video = dirs.map { File(it, name) }.firstOrNull { it.exists() }
            if (video != null) {
                // A missing sidecar counts as tampering.
                val json = File(video.parentFile, "$name.json").takeIf { it.exists() }
                    ?.let { JSONObject(it.readText()) } ?: return name
                // Stripping the four added keys should recover the original metadata, so meta must
                // never use those key names itself.
                val meta = JSONObject(json.toString()).apply { remove("arquivo"); remove("sha256"); remove("anterior"); remove("elo") }
                val ok = sha256(video) == videoHash && json.optString("anterior") == last &&
                    sha256Text(last + videoHash + meta.toString()) == hash
                if (!ok) return name
            }
            // The stored hash is trusted as the next predecessor even when the video was skipped,
            // so missing files don't break later checks.
            last = hash
        }
        return null
    }

    fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { input ->
            val buf = ByteArray(65536); var n: Int
            // Streams in 64 KiB blocks so large videos are never loaded fully into memory.
            while (input.read(buf).also { n = it } >= 0) d.update(buf, 0, n)
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256Text(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
