package com.valsafen.android.internal.cache

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.util.UUID

/**
 * Stores the offline DRM data of caching tasks: the key ids of each task, and the offline key set
 * id of each key id. It outlives the process, so cached sources play offline after a restart.
 */
class CacheRepository private constructor(private val preferences: SharedPreferences) {

    fun saveSessions(keyIds: List<UUID>, offlineKeySetId: ByteArray) {
        preferences.edit().apply {
            keyIds.forEach { putString(KEY_PREFIX + it, Base64.encodeToString(offlineKeySetId, Base64.NO_WRAP)) }
        }.apply()
    }

    fun getOfflineKeySetId(keyId: UUID): ByteArray? =
        preferences.getString(KEY_PREFIX + keyId, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    fun saveTaskDrmData(taskId: String, keyIds: List<UUID>) {
        preferences.edit().putString(TASK_PREFIX + taskId, keyIds.joinToString(",")).apply()
    }

    fun hasDrmInfo(taskId: String): Boolean = preferences.contains(TASK_PREFIX + taskId)

    fun getTaskDrmData(taskId: String): List<UUID> =
        preferences.getString(TASK_PREFIX + taskId, null)?.split(',')?.filter { it.isNotEmpty() }?.map(UUID::fromString)
            ?: emptyList()

    /**
     * Forgets the task's key ids and the key set ids that no other task uses.
     */
    fun removeTaskDrmData(taskId: String) {
        val keyIds = getTaskDrmData(taskId)
        val editor = preferences.edit().remove(TASK_PREFIX + taskId)
        val inUse = preferences.all.keys.filter { it.startsWith(TASK_PREFIX) && it != TASK_PREFIX + taskId }
            .flatMap { getTaskDrmData(it.removePrefix(TASK_PREFIX)) }
        keyIds.filter { it !in inUse }.forEach { editor.remove(KEY_PREFIX + it) }
        editor.apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "valsafen_cache_drm"
        private const val TASK_PREFIX = "task:"
        private const val KEY_PREFIX = "key:"

        private var instance: CacheRepository? = null

        /**
         * Made by the cache when it starts; null before.
         */
        @JvmStatic
        fun getInstance(): CacheRepository? = instance

        @Synchronized
        fun createInstance(context: Context): CacheRepository = instance ?: CacheRepository(
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        ).also { instance = it }
    }
}
