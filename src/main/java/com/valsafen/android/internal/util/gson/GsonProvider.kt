/*
 * Holds the shared Gson instances that convert SDK objects to and from JSON, and picks one for
 * each call by the object's type. The base instance carries the custom adapters for maps, DRM,
 * SSAI, content protection requests and responses, and ID3 frames. Two more instances are derived
 * from it: one adds the TypedSource deserializer for source descriptions, and one also adds the ad
 * description deserializer for cached sources. The register methods rebuild only the instance they
 * target, so a new adapter reaches that instance alone.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.internal.util.ReadOnlyMap

internal class GsonProvider {
    companion object {
        /**
         * Base instance for every type other than SourceDescription. It has no TypedSource
         * adapter, so TypedSourceDeserializer can parse through it without calling itself again.
         */
        private var gson: Gson
        /**
         * Reads and writes SourceDescription. The register methods replace it when
         * forSourceDescription is true.
         */
        private var gsonSourceDescription: Gson
        /**
         * Only fromJsonCache reads it, and only registerTypeAdapterForCache changes it.
         */
        private var gsonCachedSourceDescription: Gson

        init {
            var builder = GsonBuilder()
                .registerTypeHierarchyAdapter(ReadOnlyMap::class.java, ReadOnlyMapTypeAdapter())
                .registerTypeAdapter(DRMConfiguration::class.java, DRMConfigurationDeserializer())
                .registerTypeAdapter(KeyOSDRMConfiguration::class.java, KeyOSDRMConfigurationDeserializer())
                .registerTypeAdapter(SsaiDescription::class.java, SsaiDescriptionDeserializer())
                .registerTypeHierarchyAdapter(CustomSsaiDescription::class.java, CustomSsaiDescriptionTypeAdapter())
                .registerTypeAdapter(GoogleDaiConfiguration::class.java, GoogleDaiConfigurationDeserializer())
                .registerTypeAdapter(Request::class.java, RequestTypeAdapter())
                .registerTypeAdapter(Response::class.java, ResponseDeserializer())
                .registerTypeAdapter(ID3Frame::class.java, ID3FrameDeserializer())

            // Without this, Gson writes characters such as <, > and & as unicode escapes.
            // newBuilder copies the setting to both derived instances.
            builder.disableHtmlEscaping()
            gson = builder.create()
            // This instance is derived from the finished base instance, so it inherits every
            // adapter above. Later replacements of gson do not reach it, because the register
            // methods build new Gson objects rather than changing existing ones.
            builder = gson.newBuilder()
                .registerTypeHierarchyAdapter(TypedSource::class.java, TypedSourceDeserializer())

            // Instance used for source descriptions, with the TypedSource deserializer
            gsonSourceDescription = builder.create()

            // This instance is built from the base gson again, not from gsonSourceDescription.
            // Adapters registered later for source descriptions are therefore not seen here.
            builder = gson.newBuilder()
                .registerTypeHierarchyAdapter(TypedSource::class.java, TypedSourceDeserializer())
                .registerTypeHierarchyAdapter(AdDescription::class.java, AdDescriptionDeserializer())

            // Instance used for cached source descriptions, which also deserializes ad descriptions
            gsonCachedSourceDescription = builder.create()
        }

        @JvmStatic
        fun toJsonTree(obj: Any?): JsonElement {
            // The is check also matches subclasses of SourceDescription, but fromJson compares the
            // exact class. A subclass is therefore written with gsonSourceDescription and read
            // back with the base instance.
            return when (obj) {
                is SourceDescription -> gsonSourceDescription.toJsonTree(obj)
                else -> gson.toJsonTree(obj)
            }
        }

        @JvmStatic
        fun <T> fromJson(json: String?, objectClass: Class<T>): T? {
            return when (objectClass) {
                // SourceDescription is parsed with the instance that deserializes TypedSource
                SourceDescription::class.java -> gsonSourceDescription.fromJson(json, objectClass)
                else -> gson.fromJson(json, objectClass)
            }
        }

        @JvmStatic
        fun fromJsonCache(json: String?): SourceDescription? {
            // Parses with both the TypedSource and AdDescription deserializers. A null json gives
            // null, as Gson returns null for null input.
            return gsonCachedSourceDescription.fromJson(json, SourceDescription::class.java)
        }

        @JvmStatic
        fun <T> registerTypeAdapter(type: Class<T>, adapter: Any?, forSourceDescription: Boolean) {
            if (forSourceDescription) {
                // Each call creates a new Gson and swaps it into the field. Code already holding
                // the old instance keeps the old adapters.
                gsonSourceDescription = gsonSourceDescription.newBuilder().registerTypeAdapter(type, adapter).create()
            } else {
                gson = gson.newBuilder().registerTypeAdapter(type, adapter).create()
            }
        }

        @JvmStatic
        fun <T> registerTypeAdapterForCache(type: Class<T>, adapter: Any?) {
            gsonCachedSourceDescription = gsonCachedSourceDescription.newBuilder().registerTypeAdapter(type, adapter).create()
        }

        @JvmStatic
        fun <T> registerTypeHierarchyAdapter(type: Class<T>, adapter: Any?, forSourceDescription: Boolean) {
            if (forSourceDescription) {
                gsonSourceDescription = gsonSourceDescription.newBuilder().registerTypeHierarchyAdapter(type, adapter).create()
            } else {
                gson = gson.newBuilder().registerTypeHierarchyAdapter(type, adapter).create()
            }
        }

        @JvmStatic
        fun toJson(obj: Any?): String {
            return when (obj) {
                is SourceDescription -> {
                    gsonSourceDescription.toJson(obj)!!
                }
                else -> {
                    gson.toJson(obj)!!
                }
            }
        }
    }
}
