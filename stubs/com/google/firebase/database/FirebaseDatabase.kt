// Stand-in for the Firebase Realtime Database: one in-memory JSON-like tree for the process.
// Writes complete at once and return play-services Tasks; listeners are told of what changed at
// their location on the main thread, after the call that changed it returns.
package com.google.firebase.database

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.currentApplication
import java.util.TreeMap
import kotlin.random.Random

class FirebaseDatabase private constructor(private val app: Application) {
    private val main = Handler(Looper.getMainLooper())
    private class Listening(val path: List<String>, val listener: Any, val dispatch: () -> Unit)

    private val listeners = mutableListOf<Listening>()
    private var root: Any? = null
    private var pushCount = 0L

    /** Paths where the server's rules refuse writes; only tests set them. */
    internal val refused = mutableSetOf<String>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    internal fun read(path: List<String>): Any? = path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    internal fun write(path: List<String>, value: Any?) {
        root = put(root, path, toNode(value))
        listeners.forEach { post(it) }
    }

    internal fun refuses(path: List<String>) =
        refused.any { rule -> path.joinToString("/").let { it == rule || it.startsWith("$rule/") } }

    /** dispatch compares what listener at path was last told with the tree as it is now. */
    internal fun listen(path: List<String>, listener: Any, dispatch: () -> Unit) {
        Listening(path, listener, dispatch).also { listeners += it; post(it) }
    }

    /** A removed listener is told nothing more, not even of changes made before its removal. */
    internal fun unlisten(path: List<String>, listener: Any) {
        listeners.removeAll { it.path == path && it.listener === listener }
    }

    private fun post(listening: Listening) = main.post { if (listening in listeners) listening.dispatch() }

    /** A new key, unique in the process, that sorts after every key made before it. */
    internal fun pushKey(): String {
        val time = encode(System.currentTimeMillis(), 8)
        return "-" + time + encode(pushCount++, 4) + encode(Random.nextLong(Long.MAX_VALUE), 7)
    }

    private fun encode(number: Long, length: Int): String {
        val out = CharArray(length)
        var rest = number
        for (i in length - 1 downTo 0) {
            out[i] = PUSH_CHARS[(rest % 64).toInt()]
            rest /= 64
        }
        return String(out)
    }

    /** A copy of node with value at path; the nodes already stored are never changed. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    /** Strings, numbers and booleans are stored as they are, maps and objects as children. */
    private fun toNode(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Map<*, *> -> TreeMap<String, Any>().apply {
            value.forEach { (k, v) -> toNode(v)?.let { put(k.toString(), it) } }
        }.ifEmpty { null }
        else -> toNode(value.javaClass.methods
            .filter { it.parameterCount == 0 && it.name != "getClass" && GETTER.matches(it.name) }
            .associate { GETTER.find(it.name)!!.groupValues[2].replaceFirstChar(Char::lowercaseChar) to it.invoke(value) })
    }

    companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val GETTER = Regex("^(get|is)([A-Z].*)$")
        private var instance: FirebaseDatabase? = null

        @JvmStatic
        fun getInstance(): FirebaseDatabase {
            val app = currentApplication()
            return instance?.takeIf { it.app === app } ?: FirebaseDatabase(app).also { instance = it }
        }
    }
}
