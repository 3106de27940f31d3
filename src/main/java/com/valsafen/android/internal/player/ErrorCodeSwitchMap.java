/*
 * Maps each ErrorCode ordinal to a case number from 1 to 4 for four codes, leaving 0 for every
 * other code, so a switch can branch on caseByOrdinal[code.ordinal()].
 */
package com.valsafen.android.internal.player;

import com.valsafen.android.api.error.ErrorCode;

public abstract class ErrorCodeSwitchMap {
    public static final int[] caseByOrdinal;

    static {
        // The table is sized to all constants; a missing constant's NoSuchFieldError is caught,
        // leaving its case at 0.
        int[] iArr = new int[ErrorCode.values().length];
        try {
            iArr[ErrorCode.MEDIA_DECODE_ERROR.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[ErrorCode.MEDIA_LOAD_ERROR.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[ErrorCode.NETWORK_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            iArr[ErrorCode.NETWORK_TIMEOUT.ordinal()] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        caseByOrdinal = iArr;
    }
}
