// Stand-in for Cloud Firestore (a server that can't be had here): an in-memory document store, one
// per process, with the members that this project calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** Marks a getter whose property is not stored. */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
annotation class Exclude

class FirebaseFirestore private constructor() {
    internal val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, private val path: String) {
    fun document() = DocumentReference(store, path, UUID.randomUUID().toString())

    fun get(): Task<QuerySnapshot> = synchronized(store) {
        val documents = store.collections[path].orEmpty().map { (id, data) ->
            DocumentSnapshot(DocumentReference(store, path, id), data)
        }
        Tasks.forResult(QuerySnapshot(documents))
    }
}

class DocumentReference internal constructor(
    private val store: FirebaseFirestore,
    private val path: String,
    val id: String
) {
    fun set(data: Map<String, Any?>): Task<Void> = synchronized(store) {
        store.collections.getOrPut(path) { LinkedHashMap() }[id] = HashMap(data)
        Tasks.forResult(null)
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>) {
    val id get() = reference.id

    /** A new T (it needs a no-argument constructor), each stored field passed to its setter. */
    fun <T> toObject(valueType: Class<T>): T? {
        val result = valueType.getDeclaredConstructor().newInstance()
        for ((field, value) in data) {
            valueType.methods.firstOrNull { it.name == "set" + field.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == 1 }
                ?.invoke(result, value)
        }
        return result
    }
}
