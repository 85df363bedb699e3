/*
 * Parses and validates a GitHub folder URL into owner, repository, branch and folder, and builds
 * API, raw and media URLs from those parts. The parse function is the checked entry point; the
 * constructor itself does no validation.
 */
package com.melmetia.akpatcher

import java.net.URI
import java.net.URLEncoder

data class ArchiveTarget(val owner: String, val repo: String, val branch: String, val folder: String) {
    /**
     * Base REST endpoint for the repository; owner and repo are inserted unencoded.
     */
    val api: String get() = "https://api.github.com/repos/$owner/$repo"
    fun raw(path: String) = "https://raw.githubusercontent.com/$owner/$repo/refs/heads/${encode(branch)}/${encode(path)}"
    fun media(path: String) = "https://media.githubusercontent.com/media/$owner/$repo/${encode(branch)}/${encode(path)}"

    companion object {
        /**
         * Encodes each segment separately so the slashes survive, and turns URLEncoder's "+" for a
         * space into "%20", e.g. "my dir/a b" becomes "my%20dir/a%20b"; a literal "+" was already
         * escaped to "%2B".
         */
        fun encode(value: String) = value.split('/').joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }

        fun parse(value: String): ArchiveTarget {
            val uri = URI(value.trim())
            require(uri.scheme == "https" && uri.userInfo == null && uri.port == -1 &&
                uri.query == null && uri.fragment == null) {
                "Use an HTTPS GitHub folder URL without query parameters."
            }
            // Example: github.com/a/b/tree/main/x/y gives parts [a, b, tree, main, x, y], so
            // branch "main" and folder "x/y".
            val parts = uri.path.trim('/').split('/')
            val target = when (uri.host) {
                "github.com" -> {
                    require(parts.size >= 5 && parts[2] == "tree") {
                        "Use github.com/owner/repo/tree/branch/folder."
                    }
                    ArchiveTarget(parts[0], parts[1], parts[3], parts.drop(4).joinToString("/"))
                }
                "raw.githubusercontent.com" -> {
                    require(parts.size >= 4)
                    // Accepts both raw.githubusercontent.com/a/b/refs/heads/main/x and the shorter
                    // a/b/main/x form; both give branch "main" and folder "x".
                    if (parts[2] == "refs" && parts.getOrNull(3) == "heads") {
                        require(parts.size >= 6)
                        ArchiveTarget(parts[0], parts[1], parts[4], parts.drop(5).joinToString("/"))
                    } else {
                        ArchiveTarget(parts[0], parts[1], parts[2], parts.drop(3).joinToString("/"))
                    }
                }
                else -> error("Only GitHub folder URLs are supported.")
            }
            require(target.owner.matches(Regex("[A-Za-z0-9](-?[A-Za-z0-9]){0,38}")) &&
                target.repo.matches(Regex("[A-Za-z0-9._-]{1,100}")))
            (listOf(target.branch) + target.folder.split('/')).forEach { part ->
                require(part.isNotBlank() && part != "." && part != ".." && '\\' !in part &&
                    part.all { it >= ' ' }) { "Invalid folder path." }
            }
            return target
        }
    }
}
