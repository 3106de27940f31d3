package app.config

/** The callback of a call to the Dart side: it receives the call's result, success or failure. */
typealias ReplyCallback = (Result<Unit>) -> Unit
