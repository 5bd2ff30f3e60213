package app.config.sync

/// Pairs a borrowed source with the pool generation at acquisition time.
/// `releaseSource` only acts on a matching token; a stale token means the
/// pool has moved on since the source was acquired.
internal data class RemoteConfigSourceHandle(
    val purpose: RemoteConfigSourcePurpose,
    val source: RemoteConfigSource,
    val token: Int,
)
