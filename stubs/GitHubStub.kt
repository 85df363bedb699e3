/*
 * Stand-in for GitHub's REST API and Git LFS server, for tests: an HTTPS server on 127.0.0.1:443 in the
 * test JVM (Conscrypt's TLS, with the certificate that tools/android-gen.sh makes), reached through the
 * hosts file and trust store that surefire hands the test JVM, so no URL of the app changes. It keeps
 * one repository's branches, commits, trees, blobs and LFS objects for real and serves what
 * ArchiveClient calls; tests seed files and read back what a branch holds.
 */
package com.melmetia.akpatcher

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object GitHubStub {
    const val OWNER = "melmetia"
    const val REPO = "archive"
    private const val token = "secret"
    private val objects = HashMap<String, Pair<String, ByteArray>>()
    private val refs = HashMap<String, String>()
    val lfs = HashMap<String, ByteArray>()
    private var server: HttpsServer? = null

    @Synchronized fun start() {
        if (server != null) return
        val password = "android".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.keystore")).inputStream().use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS", "Conscrypt").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val (code, body) = try { handle(exchange) } catch (e: Exception) { e.printStackTrace(); 500 to JSONObject().put("message", e.toString()) }
                val bytes = body.toString().toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /** Starts anew: an empty repository whose branch main holds one commit with the given files. */
    @Synchronized fun reset(files: Map<String, String> = emptyMap()) {
        objects.clear(); refs.clear(); lfs.clear()
        refs["main"] = commit(tree(files.mapValues { put("blob", it.value.toByteArray()) }), JSONArray(), "seed")
    }

    /** Commits the given files on top of main, as another client would. */
    @Synchronized fun commit(files: Map<String, String>) {
        val head = refs.getValue("main")
        val flat = flatten(commitOf(head).getString("tree")) + files.mapValues { put("blob", it.value.toByteArray()) }
        refs["main"] = commit(tree(flat), JSONArray().put(head), "change")
    }

    /** The paths and texts that main holds now. */
    @Synchronized fun files(): Map<String, String> =
        flatten(commitOf(refs.getValue("main")).getString("tree")).mapValues { String(objects.getValue(it.value).second) }

    private fun put(type: String, data: ByteArray): String {
        // Objects are hashed with git's header, but commits and trees are stored as JSON, so their
        // shas differ from the ones GitHub gives for the same content.
        val sha = MessageDigest.getInstance("SHA-1").run { update("$type ${data.size}\u0000".toByteArray()); digest(data) }
            .joinToString("") { "%02x".format(it) }
        objects[sha] = type to data
        return sha
    }

    private fun commit(tree: String, parents: JSONArray, message: String) =
        put("commit", JSONObject().put("tree", tree).put("parents", parents).put("message", message).toString().toByteArray())
    private fun commitOf(sha: String) = JSONObject(String(objects.getValue(sha).second))
    private fun entries(sha: String) = JSONArray(String(objects.getValue(sha).second)).let { a -> List(a.length(), a::getJSONObject) }

    private fun flatten(tree: String, prefix: String = ""): Map<String, String> = entries(tree).flatMap {
        if (it.getString("type") == "tree") flatten(it.getString("sha"), prefix + it.getString("path") + "/").toList()
        else listOf(prefix + it.getString("path") to it.getString("sha"))
    }.toMap()

    private fun tree(files: Map<String, String>): String = put("tree", JSONArray(files.entries.groupBy { it.key.substringBefore('/') }.toSortedMap().map { (name, group) ->
        val nested = group.filter { '/' in it.key }.associate { it.key.substringAfter('/') to it.value }
        JSONObject().put("path", name).put("mode", if (nested.isEmpty()) "100644" else "040000").put("type", if (nested.isEmpty()) "blob" else "tree")
            .put("sha", if (nested.isEmpty()) group[0].value else tree(nested))
    }).toString().toByteArray())

    private fun ancestor(old: String, new: String): Boolean = old == new ||
        commitOf(new).getJSONArray("parents").let { p -> (0 until p.length()).any { ancestor(old, p.getString(it)) } }

    private val missing get() = 404 to JSONObject().put("message", "Not Found")
    private fun sha(sha: String) = 201 to JSONObject().put("sha", sha)
    private fun decode(path: String) = path.split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }

    @Synchronized private fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val bytes = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':') == "github.com") return lfs(method, path, auth, bytes)
        val body = if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes))
        // Only the Bearer scheme with this exact token is accepted, whereas GitHub also accepts
        // the token scheme.
        if (auth != "Bearer $token") return 401 to JSONObject().put("message", "Bad credentials")
        val rest = path.removePrefix("/repos/$OWNER/$REPO").takeIf { it != path } ?: return missing
        val id = rest.substringAfterLast('/')
        return when {
            // Returns just these three fields with fixed values, where GitHub returns the full
            // repository object.
            rest == "" && method == "GET" -> 200 to JSONObject().put("full_name", "$OWNER/$REPO").put("private", true)
                .put("permissions", JSONObject().put("push", true))
            rest.startsWith("/git/ref/heads/") && method == "GET" ->
                refs[decode(rest.removePrefix("/git/ref/heads/"))]?.let { 200 to JSONObject().put("object", JSONObject().put("sha", it)) } ?: missing
            rest.startsWith("/git/refs/heads/") && method == "PATCH" -> {
                val branch = decode(rest.removePrefix("/git/refs/heads/"))
                val head = refs[branch] ?: return missing
                val new = body.getString("sha")
                if (objects[new]?.first != "commit" || !(body.optBoolean("force") || ancestor(head, new))) 422 to JSONObject().put("message", "Update is not a fast forward")
                else { refs[branch] = new; 200 to JSONObject().put("object", JSONObject().put("sha", new)) }
            }
            // Author and committer are neither stored nor returned, unlike GitHub's commit object.
            rest.startsWith("/git/commits/") && method == "GET" -> if (objects[id]?.first != "commit") missing else commitOf(id).let { c ->
                200 to JSONObject().put("sha", id).put("message", c.getString("message")).put("tree", JSONObject().put("sha", c.getString("tree")))
                    .put("parents", JSONArray(List(c.getJSONArray("parents").length()) { JSONObject().put("sha", c.getJSONArray("parents").getString(it)) }))
            }
            rest == "/git/commits" && method == "POST" -> {
                val parents = body.getJSONArray("parents")
                if (objects[body.getString("tree")]?.first != "tree" || (0 until parents.length()).any { objects[parents.getString(it)]?.first != "commit" }) 422 to JSONObject()
                else sha(commit(body.getString("tree"), parents, body.getString("message")))
            }
            rest.startsWith("/git/trees/") && method == "GET" -> if (objects[id]?.first != "tree") missing
                else 200 to JSONObject().put("sha", id).put("tree", JSONArray(entries(id))).put("truncated", false)
            rest == "/git/trees" && method == "POST" -> {
                val files = body.optString("base_tree").takeIf { it.isNotEmpty() }?.let { flatten(it) }.orEmpty().toMutableMap()
                val list = body.getJSONArray("tree")
                // Each entry's mode and type are ignored: an entry naming a tree sha gets 422
                // here, while GitHub accepts tree entries.
                for (entry in List(list.length(), list::getJSONObject)) {
                    val target = entry.getString("path")
                    when {
                        entry.has("content") -> files[target] = put("blob", entry.getString("content").toByteArray())
                        entry.isNull("sha") -> files.remove(target)
                        objects[entry.getString("sha")]?.first == "blob" -> files[target] = entry.getString("sha")
                        else -> return 422 to JSONObject().put("message", "Invalid tree entry")
                    }
                }
                sha(tree(files))
            }
            // The content is always Base64-decoded and any encoding field is ignored, whereas
            // GitHub treats content as utf-8 when no encoding is given.
            rest == "/git/blobs" && method == "POST" -> sha(put("blob", Base64.getDecoder().decode(body.getString("content"))))
            rest.startsWith("/contents/") && method == "GET" -> {
                // Only a query of exactly ref=<name or sha> is read. With no ref this gives 404,
                // where GitHub falls back to the default branch, and a directory path gives 404
                // instead of a listing.
                val ref = exchange.requestURI.rawQuery.orEmpty().removePrefix("ref=").let { refs[it] ?: it }
                if (objects[ref]?.first != "commit") return missing
                val blob = flatten(commitOf(ref).getString("tree"))[decode(rest.removePrefix("/contents/"))] ?: return missing
                200 to JSONObject().put("type", "file").put("sha", blob).put("encoding", "base64")
                    .put("content", Base64.getMimeEncoder().encodeToString(objects.getValue(blob).second))
            }
            else -> missing
        }
    }

    private fun lfs(method: String, path: String, auth: String?, bytes: ByteArray): Pair<Int, Any> = when {
        // The operation field is ignored: objects already stored come back without actions and
        // missing ones always get upload actions, so a download request never gets a download
        // href, unlike the Git LFS batch API.
        path == "/$OWNER/$REPO.git/info/lfs/objects/batch" && method == "POST" -> {
            if (auth != "Basic " + Base64.getEncoder().encodeToString("x-access-token:$token".toByteArray())) 401 to JSONObject().put("message", "Credentials needed")
            else 200 to JSONObject().put("transfer", "basic").put("objects", JSONArray(JSONObject(String(bytes)).getJSONArray("objects").let { a -> List(a.length(), a::getJSONObject) }.map {
                val oid = it.getString("oid")
                if (oid in lfs) it else it.put("actions", JSONObject()
                    .put("upload", JSONObject().put("href", "https://github.com/lfs/upload/$oid").put("header", JSONObject().put("Authorization", "RemoteAuth $token")))
                    .put("verify", JSONObject().put("href", "https://github.com/lfs/verify")))
            }))
        }
        path.startsWith("/lfs/upload/") && method == "PUT" -> when {
            auth != "RemoteAuth $token" -> 401 to JSONObject()
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } != path.removePrefix("/lfs/upload/") -> 422 to JSONObject()
            else -> { lfs[path.removePrefix("/lfs/upload/")] = bytes; 200 to JSONObject() }
        }
        path == "/lfs/verify" && method == "POST" -> JSONObject(String(bytes)).let { body ->
            if (lfs[body.getString("oid")]?.size?.toLong() == body.getLong("size")) 200 to JSONObject() else missing
        }
        else -> missing
    }
}
