/*
 * An Iterable of caching tasks, walked with for-each.
 */
package com.valsafen.android.api.cache

interface CachingTaskList : Iterable<CachingTask>
