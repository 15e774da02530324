package com.braviria.internal

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.io.File

/**
 * Base class for the SDK's ad ViewModels.
 *
 * @param application The current [Application].
 * @param bidId The current [BidId].
 * @param defaultAdsDir The default directory for ad files.
 * @param useCase The [AdsUseCase] implementation.
 */
internal abstract class BaseAdViewModel(
  application: Application,
  public val bidId: BidId<String>,
  public val defaultAdsDir: File,
  public val useCase: AdsUseCase
) : AndroidViewModel(application) {

  internal val eventLiveData = MutableLiveData<Pair<String, String>>()

  /**
   * The [LiveData] object which launches events: the base URL and the HTML of the ad's page.
   */
  public val events : LiveData<Pair<String, String>> = eventLiveData

  private val openResultLiveData = MutableLiveData<Unit>()

  /**
   * The [LiveData] which emits once [openUri] has started an activity.
   */
  public val openResult : LiveData<Unit> = openResultLiveData

  /**
   * replay = 1 hands the latest event to each new collector. extraBufferCapacity = 20 lets tryEmit
   * accept up to 20 unconsumed events without suspending.
   */
  internal val _eventFlow = MutableSharedFlow<AdEvent>(replay = 1, extraBufferCapacity = 20)

  /**
   * The [SharedFlow] object which launches events.
   */
  public val eventFlow: SharedFlow<AdEvent> = _eventFlow.asSharedFlow()

  /**
   * The background color of the ad view.
   */
  @Volatile
  public var backgroundColor: Int = Color.BLACK

  /**
   * The orientation of the ad view.
   */
  @Volatile
  public var mode: Orientation = Orientation.AUTO

  /**
   * The current load state of the ad view.
   */
  @Volatile
  public var loadState: LoadState = LoadState.UNKNOWN

  /**
   * The current bounds of the ad view.
   */
  @Volatile
  public var bounds: Rect = Rect()

  /**
   * The current music stream volume as a percentage of its maximum;
   * 100 if it can't be read.
   */
  public val volumePercent: Int
    get() {
      val context: Context = getApplication()
      return try {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Both values are floats so the division keeps its fraction. For example, 7 of 15 gives
        // 46.67, which toInt truncates to 46.
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        (current / max * 100).toInt()
      } catch (e: Exception) {
        SystemVolumeException(e)
          .also {
            AdsLogger.ADS.log(it) { "Couldn't get system volume" }
            postEvent(NativeErrorEvent(it, EventSubtype.VOLUME))
          }
        // When the volume can't be read, the error is reported and full volume is assumed.
        100
      }
    }

  @Volatile
  internal var started = false

  /**
   * The current [VisibilityPercentageProvider] session.
   */
  public var session: (() -> Float)? = null

  fun openUri(isExternal: Boolean, url: String) {
    try {
      if (isExternal) {
        // The tracking or request event is posted before the open attempt, so it goes out even
        // when the activity can't start.
        postEvent(NativeUrlTrackEvent(url))
      } else {
        postEvent(NativeUrlRequestEvent(url))
      }

      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
      getApplication<Application>().startActivity(intent)
      // LiveData.setValue must run on the main thread, so openUri is expected to be called there.
      openResultLiveData.value = Unit
    } catch (e: Exception) {
      // The URL is encoded before it is embedded in the log and error message.
      val encodedUrl = Uri.encode(url)
      val message = if (isExternal) {
        "Couldn't open by external: $encodedUrl"
      } else {
        "Couldn't open by JS: $encodedUrl"
      }
      OpenException(message, e)
        .also {
          AdsLogger.ADS.log(it) { message }
          postEvent(NativeErrorEvent(it, EventSubtype.OPEN_URI))
        }
    }
  }

  /**
   * Post a new [event] to be emitted through the [eventFlow].
   *
   * @param event The [AdEvent] to be sent.
   */
  public open fun postEvent(event: AdEvent) {
    // tryEmit never suspends, so this can be called outside coroutines. If the buffer is full, the
    // event is dropped and the false result is ignored.
    _eventFlow.tryEmit(event)
  }
}
