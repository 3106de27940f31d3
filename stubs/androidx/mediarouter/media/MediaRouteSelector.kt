// Stand-in for androidx.mediarouter's MediaRouteSelector, which here only names the Cast receivers
// of the stand-in Cast framework (see com/google/android/gms/cast/framework/CastContext.kt).
package androidx.mediarouter.media

class MediaRouteSelector
