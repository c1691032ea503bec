// Stand-in for the Firebase Realtime Database (see FirebaseDatabase.kt): a location in the tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * A path of keys into the in-memory tree; reads never fail, so no listener added here is ever
 * handed onCancelled, unlike Firebase, which calls it when the rules refuse a read.
 */
class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + split(pathString))

    fun push() = child(database.pushKey())

    fun setValue(value: Any?): Task<Void> {
        if (database.refuses(path)) return Tasks.forException(Exception("Firebase Database error: Permission denied"))
        database.write(path, value)
        return Tasks.forResult(null)
    }

    /**
     * Writes even to paths in refused that would make setValue fail, unlike Firebase, which
     * rejects the whole update when the rules deny any path in it.
     */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        update.forEach { (childPath, value) -> database.write(path + split(childPath), value) }
        return Tasks.forResult(null)
    }

    fun removeValue() = setValue(null)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        var seen: Any? = null
        var told = false
        database.listen(path, listener) {
            val now = database.read(path)
            if (!told || now != seen) {
                told = true
                seen = now
                listener.onDataChange(DataSnapshot(key, now))
            }
        }
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        var seen: Map<*, *> = emptyMap<String, Any>()
        database.listen(path, listener) {
            val now = database.read(path) as? Map<*, *> ?: emptyMap<String, Any>()
            val before = seen
            seen = now
            before.forEach { (k, v) -> if (k !in now) listener.onChildRemoved(DataSnapshot(k as String, v)) }
            var previous: String? = null
            now.forEach { (k, v) ->
                if (k !in before) listener.onChildAdded(DataSnapshot(k as String, v), previous)
                else if (before[k] != v) listener.onChildChanged(DataSnapshot(k as String, v), previous)
                previous = k as String
            }
        }
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                removeEventListener(this)
                listener.onDataChange(snapshot)
            }

            override fun onCancelled(error: DatabaseError) = listener.onCancelled(error)
        })
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(path, listener)

    fun removeEventListener(listener: ChildEventListener) = database.unlisten(path, listener)

    private fun split(pathString: String) = pathString.split('/').filter { it.isNotEmpty() }
}
