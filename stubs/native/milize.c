/* Stand-in for the native library "Milize" that StorageBridge and VulkanBridge load: a key-value
 * store in one SQLite file (table kv) and the Vulkan loader's instance version. */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <vulkan/vulkan.h>

static void throwNew(JNIEnv *env, const char *cls, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), message);
}

static void throwSqlite(JNIEnv *env, sqlite3 *db) {
    throwNew(env, "java/lang/IllegalStateException", sqlite3_errmsg(db));
}

/* Prepares sql and binds each of the count strings to its parameters; NULL after throwing. */
static sqlite3_stmt *prepare(JNIEnv *env, jlong handle, const char *sql, jstring *args, int count) {
    sqlite3 *db = (sqlite3 *) (intptr_t) handle;
    sqlite3_stmt *stmt = NULL;
    if (sqlite3_prepare_v2(db, sql, -1, &stmt, NULL) != SQLITE_OK) {
        throwSqlite(env, db);
        return NULL;
    }
    for (int i = 0; i < count; i++) {
        const char *text = (*env)->GetStringUTFChars(env, args[i], NULL);
        sqlite3_bind_text(stmt, i + 1, text, -1, SQLITE_TRANSIENT);
        (*env)->ReleaseStringUTFChars(env, args[i], text);
    }
    return stmt;
}

static void run(JNIEnv *env, jlong handle, const char *sql, jstring *args, int count) {
    sqlite3_stmt *stmt = prepare(env, handle, sql, args, count);
    if (stmt == NULL) return;
    if (sqlite3_step(stmt) != SQLITE_DONE) throwSqlite(env, (sqlite3 *) (intptr_t) handle);
    sqlite3_finalize(stmt);
}

JNIEXPORT jlong JNICALL Java_com_prinotix_milize_jni_StorageBridge_create(JNIEnv *env, jobject self, jstring storageId) {
    const char *path = (*env)->GetStringUTFChars(env, storageId, NULL);
    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
    (*env)->ReleaseStringUTFChars(env, storageId, path);
    if (rc != SQLITE_OK) {
        sqlite3_close(db);
        return 0;
    }
    return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL Java_com_prinotix_milize_jni_StorageBridge_destroy(JNIEnv *env, jobject self, jlong handle) {
    sqlite3_close((sqlite3 *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_prinotix_milize_jni_StorageBridge_kvInit(JNIEnv *env, jobject self, jlong handle) {
    run(env, handle, "CREATE TABLE IF NOT EXISTS kv (key TEXT PRIMARY KEY, value TEXT NOT NULL)", NULL, 0);
}

JNIEXPORT jstring JNICALL Java_com_prinotix_milize_jni_StorageBridge_kvGet(JNIEnv *env, jobject self, jlong handle, jstring key) {
    sqlite3_stmt *stmt = prepare(env, handle, "SELECT value FROM kv WHERE key = ?", &key, 1);
    if (stmt == NULL) return NULL;
    jstring value = NULL;
    if (sqlite3_step(stmt) == SQLITE_ROW) {
        value = (*env)->NewStringUTF(env, (const char *) sqlite3_column_text(stmt, 0));
    } else {
        throwNew(env, "java/util/NoSuchElementException", "no such key");
    }
    sqlite3_finalize(stmt);
    return value;
}

JNIEXPORT void JNICALL Java_com_prinotix_milize_jni_StorageBridge_kvSet(JNIEnv *env, jobject self, jlong handle, jstring key, jstring value) {
    jstring args[] = {key, value};
    run(env, handle, "INSERT OR REPLACE INTO kv (key, value) VALUES (?, ?)", args, 2);
}

JNIEXPORT void JNICALL Java_com_prinotix_milize_jni_StorageBridge_kvDel(JNIEnv *env, jobject self, jlong handle, jstring key) {
    run(env, handle, "DELETE FROM kv WHERE key = ?", &key, 1);
}

JNIEXPORT jint JNICALL Java_com_prinotix_milize_jni_VulkanBridge_getVersion(JNIEnv *env, jclass cls, jintArray outValue) {
    uint32_t version = 0;
    if (vkEnumerateInstanceVersion(&version) != VK_SUCCESS) return -1;
    jint parts[] = {
        VK_API_VERSION_VARIANT(version), VK_API_VERSION_MAJOR(version),
        VK_API_VERSION_MINOR(version), VK_API_VERSION_PATCH(version),
    };
    (*env)->SetIntArrayRegion(env, outValue, 0, 4, parts);
    return 0;
}
