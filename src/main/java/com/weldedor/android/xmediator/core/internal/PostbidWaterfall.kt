/*
 * Runs a postbid ad load for one placement, in one or two phases. fetchPostbid stores the custom
 * properties, loads postbid parameters and builds a WaterfallState off the main thread, then logs
 * and loads on the main dispatcher. Each phase asks a RequestConfig for instances, publishes a
 * PostbidEvent when an instance loads, and passes the instance results and auction id to
 * postbidFetcher. When the state names a next phase, resolvePostbidPhase builds and runs that
 * phase, then picks which phase's loadable to return. The customProperties field is shared by
 * every step of a call and is replaced by the next call.
 */
package com.weldedor.android.xmediator.core.internal

import com.etermax.xmediator.core.api.entities.CustomProperties
import com.etermax.xmediator.core.api.entities.HttpError
import com.etermax.xmediator.core.domain.core.Either
import com.etermax.xmediator.core.domain.core.error
import com.etermax.xmediator.core.domain.core.getValue
import com.etermax.xmediator.core.domain.core.isSuccess
import com.etermax.xmediator.core.domain.core.success
import com.etermax.xmediator.core.domain.waterfall.entities.request.AdType
import com.etermax.xmediator.core.utils.XMediatorToggles
import com.etermax.xmediator.core.utils.logging.Category
import com.etermax.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal class PostbidWaterfall(
    private val placementId: String,
    private val adapterRepository: InstanceRepository,
    private val waterfallFactory: WaterfallFactory,
    private val dispatchers: CoroutineDispatchers,
    private val config: PostbidConfig,
    private val postbidApi: PostbidApi,
    private val sessionId: String,
    private val eventLogger: PostbidEventLogger,
    private val adType: AdType,
    private val waterfallContext: WaterfallContext,
    private val postbidFetcher: PostbidFetcher,
) : PostbidHandler {
    /**
     * Replaced at the start of each fetchPostbid call, then read by requestWaterfallResult and by
     * every postbidFetcher.fetch call, so a later call overwrites the values an earlier load is
     * still using.
     */
    private var customProperties: CustomProperties = CustomProperties()

    init {
        // Builds the default request configuration once, with instance caching left unset
        createRequestConfig()
    }

    /**
     * The scheduler-created store is used only when all three checks pass: the placement is
     * cacheable, the flag is exactly true and the global toggle is on. Null and false both fall
     * back to the default instance store, so a state with cachingEnabled = null always uses the
     * default store.
     */
    private fun createRequestConfig(instanceCachingEnabled: Boolean? = null) =
        waterfallContext.run {
            RequestConfig(
                cache = cache,
                mediator = mediator,
                metrics = metricsLogger,
                adapterRepository = if (cachePolicy.isCacheable(placementId) && instanceCachingEnabled == true && XMediatorToggles.isInstanceCachingEnabled) {
                    schedulerManager.create(cacheConfig)
                } else {
                    ServiceLocator.defaultInstanceStore.value
                },
                supportedSegments = supportedSegments,
                accountRepository = accountRepository,
            )
        }

    /**
     * Failures and no-fills come back as the error side (FetchResult), and a loaded ad comes back
     * as the success side (LoadedResult).
     */
    override suspend fun fetchPostbid(
        context: ResolvedPlacement,
        instances: PostbidInstances,
        customProperties: CustomProperties,
    ): Either<FetchResult, LoadedResult> {
        // Stored before any loading starts, because loadPostbid and every fetch it makes read this
        // field rather than the parameter.
        this.customProperties = customProperties
        postbidApi.prepare(placementId)
        val parameters = postbidApi.loadParameters(placementId)
        val placementName = context.id
        // Only building the waterfall state runs on the IO dispatcher. Logging and loading switch
        // to the main dispatcher below.
        val waterfallState = withContext(dispatchers.io.value) {
            waterfallFactory.create(context, instances, parameters)
        }
        return when (waterfallState) {
            is Either.Success -> {
                val state = waterfallState.value
                withContext(dispatchers.main.value) {
                    logWaterfallStart(state)
                    loadPostbid(state)
                }
            }
            is Either.Error -> {
                // A failed build is reported to the viewer as a FailedRequest carrying its HTTP
                // error, and no instance request is made.
                eventLogger.sendEvent(
                    eventLogger.viewer,
                    placementName,
                    ViewerEvent.Type.FailedRequest,
                    eventLogger.payloadFactory.build(error = waterfallState.error.httpError),
                )
                waterfallState.error.error()
            }
        }
    }

    private suspend fun loadPostbid(state: WaterfallState): Either<FetchResult, LoadedResult> =
        requestWaterfallResult(state)
            .let { waterfallResult ->
                val postbidResult =
                    postbidFetcher.fetch(
                        placementId,
                        adType,
                        state,
                        customProperties,
                        waterfallResult.results,
                        waterfallResult.auction?.id,
                    )
                // With no next phase, the first waterfall's result is final. Otherwise that result
                // and its postbid outcome are handed to resolvePostbidPhase.
                when (val phase = state.nextPhase) {
                    null -> {
                        // Case with no second phase: just try to load the instance result
                        eventLogger.notifyPostbidResult(postbidResult)
                        // Without a loadable instance this returns NoFill, even when the postbid
                        // result itself filled.
                        waterfallResult.loadable()?.let { loadable ->
                            LoadedResult(
                                loadable = loadable,
                                postbidResult = postbidResult,
                            ).success()
                        } ?: FetchResult.NoFill(postbidResult).error()
                    }
                    else -> resolvePostbidPhase(postbidResult, phase, waterfallResult)
                }
            }

    /**
     * Requests a waterfall result for the given [WaterfallState] and publishes its loaded instance, if any.
     */
    private suspend fun requestWaterfallResult(state: WaterfallState): WaterfallResult {
        // The caching flag comes from the state, so each phase can choose its own adapter
        // repository.
        val requestConfig = createRequestConfig(state.cachingEnabled)
        val waterfallResult =
            requestConfig.requestInstances(
                InstanceRequest(
                    waterfallState = state,
                    instances = state.instances,
                    placementId = placementId,
                    adType = adType,
                    customProperties = customProperties,
                    waterfallId = state.waterfallId,
                ),
            )
        // The event is published only when an instance actually loaded. The latency is cut to
        // whole milliseconds, for example 1.5 s becomes 1500.
        waterfallResult.loadedResult?.let { loadedResult ->
            val eventType = adType.value
            val timeToWaterfall = loadedResult.latency.inWholeMilliseconds
            postbidApi.publishEvent(
                PostbidEvent(
                    placementId,
                    eventType,
                    loadedResult.instance.name,
                    loadedResult.ecpm,
                    timeToWaterfall,
                ),
            )
        }
        return waterfallResult
    }

    /**
     * Runs the next phase and returns whichever phase's loadable won. If the phase cannot be
     * built, it falls back to the first waterfall's loadable.
     */
    private suspend fun resolvePostbidPhase(
        previousPostbidResult: PostbidResult,
        phase: PostbidPhase,
        waterfallResult: WaterfallResult,
    ): Either<FetchResult, LoadedResult> {
        XMediatorLogger.info(Category.postbid) { "Resolve next phase: ${phase.name}" }
        // The next phase is built with no instances or properties of its own. The factory receives
        // the phase and the previous postbid result instead.
        val keysAndProperties = PostbidInstances(emptyList(), emptyList())
        val parameters = postbidApi.loadParameters(placementId)
        val res = withContext(dispatchers.io.value) {
            waterfallFactory.create(phase, previousPostbidResult, keysAndProperties, parameters)
        }
        val waterfallState = res.getValue()
        // A non-success result or a null value are both treated as a failed phase request.
        if (!res.isSuccess() || waterfallState == null) {
            // Only an Either.Error carries an HTTP message to log. Otherwise the log shows null.
            val errorMessage = if (res is Either.Error) res.error.httpError.message else null
            XMediatorLogger.warning(Category.postbid) { "Postbid request failed: $errorMessage." }
            XMediatorLogger.info(Category.postbid) { "Returning previous waterfall result" }
            eventLogger.notifyPostbidResult(previousPostbidResult)
            // Lets try to return at least the previous waterfall result
            return waterfallResult.loadable()?.let { loadable ->
                LoadedResult(
                    loadable = loadable,
                    postbidResult = previousPostbidResult,
                ).success()
            } ?: FetchResult.NoFill(previousPostbidResult).error()
        }
        val instanceResult =
            requestWaterfallResult(waterfallState)
        val phasePostbidResult = postbidFetcher.fetch(
            placementId,
            adType,
            waterfallState,
            customProperties,
            instanceResult.results,
            instanceResult.auction?.id,
        )
        // There are three outcomes. If the phase fills, its own loadable is returned. If the phase
        // does not fill but the first phase filled, the first waterfall's loadable is returned. If
        // neither filled, the result is NoFill with the phase result.
        return if (phasePostbidResult.filled) {
            XMediatorLogger.info(Category.postbid) { "Postbid fill - Notifying matched - postbid phase loaded" }
            XMediatorLogger.debug(Category.postbid) {
                "Matched with postbidResult: $phasePostbidResult"
            }
            // The phase's winner is reported as matched, together with the phase's own result.
            eventLogger.notifyPhaseResult(phasePostbidResult.winner, phasePostbidResult)
            instanceResult.loadable()?.let { loadable ->
                LoadedResult(
                    loadable = loadable,
                    postbidResult = phasePostbidResult,
                ).success()
            } ?: run {
                XMediatorLogger.error(Category.postbid) { "Postbid fill with loadable null" }
                // A fill with nothing loadable becomes Failed with an Unexpected error rather than
                // NoFill.
                FetchResult.Failed(HttpError.Unexpected("Loadable null")).error()
            }
        } else {
            XMediatorLogger.info(Category.postbid) { "Postbid no-fill" }
            if (previousPostbidResult.filled) {
                XMediatorLogger.info(Category.postbid) { "Notifying matched - main phase loaded" }
                XMediatorLogger.debug(Category.postbid) {
                    "Matched with postbidResult: $phasePostbidResult"
                }
                // The winner comes from the first phase, but the phase result passed alongside it
                // is the failed phase's result.
                eventLogger.notifyPhaseResult(previousPostbidResult.winner, phasePostbidResult)
                waterfallResult.loadable()?.let { loadable ->
                    LoadedResult(
                        loadable = loadable,
                        postbidResult = previousPostbidResult,
                    ).success()
                } ?: run {
                    XMediatorLogger.error(Category.postbid) { "Postbid no-fill - instance result with loadable null" }
                    FetchResult.Failed(HttpError.Unexpected("Loadable null")).error()
                }
            } else {
                XMediatorLogger.info(Category.postbid) { "Notifying unmatched" }
                XMediatorLogger.debug(Category.postbid) { "Unmatched with postbidResult: $phasePostbidResult" }
                // A null winner reports that neither phase matched.
                eventLogger.notifyPhaseResult(null, phasePostbidResult)
                FetchResult.NoFill(phasePostbidResult).error()
            }
        }
    }

    /**
     * Writes a one-line info summary with the instance count and a debug line with the instance
     * names. Both are tagged with ad type, lifecycle id and session id.
     */
    private fun logWaterfallStart(state: WaterfallState) {
        XMediatorLogger.info(Category.waterfall) {
            "(${adType.value}) " +
                "(lid:${state.lifecycle.id}) " +
                "($sessionId) " +
                "Starting waterfall ${state.name} with ${state.instances.size} instances"
        }
        XMediatorLogger.debug(Category.waterfall) {
            "(${adType.value}) " +
                "(lid:${state.lifecycle.id}) " +
                "($sessionId) " +
                "Waterfall instances [ ${state.instances.joinToString(", ") { instanceName(it) }} ]"
        }
    }
}

/**
 * Maps an instance to its name for the debug list in logWaterfallStart.
 */
private fun instanceName(instance: WaterfallInstance) = instance.name
