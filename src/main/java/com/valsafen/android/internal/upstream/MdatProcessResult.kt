/*
 * Carries one flag: whether processing started a new mdat box.
 */
package com.valsafen.android.internal.upstream

internal data class MdatProcessResult(val didStartNewMdat: Boolean)
