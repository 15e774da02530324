package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.Braviria
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK singleton behind [Braviria.instance]: [initialize] checks the app key, builds the
 * component, runs the start-up tasks and then the callbacks queued while it was not initialized.
 */
internal class AdController : Braviria, CoroutineScope {

    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("Braviria") + CoroutineDispatchers.dispatcher.value

    val initialized = AtomicBoolean(false)
    val callbacks = mutableListOf<() -> Unit>()

    override val isInitialized: Boolean get() = initialized.get()
    override val version: String = "0.2.2"
    override val config: BraviriaConfig = BraviriaConfig()
    override val params: BraviriaParams = BraviriaParams()

    lateinit var context: Context
    lateinit var configManager: ConfigManager
    lateinit var appInfo: AppInstallInfo
    lateinit var eventTracker: EventTracker
    lateinit var adsCenter: AdsCenterScope
    lateinit var sessionManager: SessionManager
    lateinit var sendingQueue: MessageSendingQueue
    lateinit var remoteLogger: LogBuffer

    private val started = AtomicBoolean(false)

    override fun initialize(context: Context, apiKey: String) {
        try {
            AppKeyValidator.validate(apiKey)
        } catch (e: SdkException) {
            throw InitException(e.message, e)
        }
        if (!started.compareAndSet(false, true)) return
        this.context = context.applicationContext
        CompositeLogger.setEnabled(config.debugEnabled)
        val component = BraviriaComponents.create(
            this.context as Application, apiKey, config, params
        ) as ServiceComponent
        configManager = component.config.get()
        appInfo = component.appInfo.get()
        eventTracker = component.eventsTracker.get()
        adsCenter = component.adsCenter.get()
        sessionManager = component.sessionManager.get()
        sendingQueue = component.sendingQueue.get()
        remoteLogger = component.remoteLogger.get()
        launch {
            AppStartupAction(this@AdController, this).run()
            PendingCallbacksRunner(this@AdController).run()
        }
    }

    suspend fun collect() = ConfigCollectTask(this).run()

    suspend fun observe(): Nothing = SessionObserver(this).observe()
}
