package com.valsafen.android.internal.track

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.media3.common.H_2
import androidx.media3.common.J_2
import androidx.media3.common.o_2

import com.valsafen.android.api.player.track.texttrack.TextTrackKind

internal data class ExoTextTrackMetadata (
    val source: Uri?,
    val kind: TextTrackKind?,
) : J_2, Parcelable {

    override fun getWrappedMetadataBytes(): ByteArray? {
        return null
    }

    override fun getWrappedMetadataFormat(): o_2? {
        return null
    }

    override fun populateMediaMetadata(builder: H_2) {
    }

    /**
     * The layout is the source, then 0 for no kind, or 1 followed by the kind's enum name.
     * createFromParcel reads the fields in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(source, flags)
        if (kind == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(kind.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExoTextTrackMetadata> {
        override fun createFromParcel(parcel: Parcel) =
            ExoTextTrackMetadata(
                parcel.readParcelable(ExoTextTrackMetadata::class.java.classLoader),
                parcel.readInt().let { if (it == 0) null else TextTrackKind.valueOf(parcel.readString()!!) }
            )

        override fun newArray(size: Int): Array<ExoTextTrackMetadata?> =
            arrayOfNulls(size)
    }

}
