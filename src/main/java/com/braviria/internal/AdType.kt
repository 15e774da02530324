package com.braviria.internal

/** The kind of ad a load asks the server for. */
internal enum class AdType { INTERSTITIAL, REWARDED, BANNER }

/** Where a full-screen ad is in its life: loading, ready to show, showing, done or failed. */
internal enum class AdState { NEW, LOADING, READY, SHOWING, FINISHED, ERROR }
