package games.my.mrgs.internal.store

internal class NoSupportedStoreException(message: String) : Exception(message)
