/*
 * Holds one replaceable license reference, null unless given at construction or assigned later.
 */
package com.valsafen.android.internal.license

internal class LicenseHolder(var license: LicenseData? = null)
