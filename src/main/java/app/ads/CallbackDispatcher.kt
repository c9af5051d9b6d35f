/*
 * Handles many library callbacks with one class, so that a single instance can be handed to
 * whichever API needs a listener, function, continuation or similar hook. Each object pairs a
 * `target` with a numeric `kind`, and most callbacks branch on `kind` to decide which type
 * `target` is cast to and where the call is forwarded. A `kind` that doesn't match `target`'s real
 * type fails with a ClassCastException when the callback runs, not when the object is built. The
 * more involved branches fill a native ad view for the disconnect screen, commit IME content to a
 * View, and run SQLite transactions against the event store. One database branch builds a second
 * instance with kind 28 to count expiring rows before deleting them.
 */
package app.ads

import accessibility.ViewCommand

import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.database.Cursor
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import com.selrabex.jimbo2023.app.utils.AppUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import campaign.CampaignContent

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.inappmessaging.internal.AnalyticsEventsManager
import com.google.firebase.inappmessaging.internal.InAppMessageStreamManager
import com.google.firebase.inappmessaging.internal.MetricsLoggerClient
import com.google.firebase.inappmessaging.internal.ProgramaticContextualTriggers
import com.google.firebase.inappmessaging.internal.ProxyAnalyticsConnector
import com.google.firebase.inappmessaging.internal.TestDeviceHelper
import com.google.firebase.inappmessaging.internal.injection.modules.ProgrammaticContextualTriggerFlowableModule
import com.google.firebase.inappmessaging.internal.injection.modules.TransportClientModule
import com.google.firebase.inappmessaging.model.TriggeredInAppMessage
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity

import contentinfo.ContentPayloadBuilder
import contentinfo.LegacyContentPayloadBuilder
import contentinfo.ViewContentDispatcher

import encoding.PriorityMapping

import fetch.CampaignsResponse

import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

import input.InputContent

import inputcontent.InputContentImpl

import io.appmetrica.analytics.coreapi.internal.backport.FunctionWithThrowable
import io.appmetrica.analytics.coreapi.internal.servicecomponents.ActivationBarrierCallback
import io.appmetrica.analytics.impl.C2_2
import io.appmetrica.analytics.impl.X5
import io.appmetrica.analytics.impl.e2_2
import io.appmetrica.analytics.location.impl.u_2

import java.net.InetAddress
import java.util.concurrent.CountDownLatch

import logging.CoreLogger

import metrics.ClientMetrics
import metrics.DropReason

import okhttp3.AsyncDns
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener

import persistence.EventStore
import persistence.StoreFunction

import platform.PlatformContentPayloadBuilder

import queries.StoreQueryFunction


import runtime.TransportContext
import runtime.TransportImpl

import scheduling.MetricsUploadTask
import scheduling.WorkInitializer

import support.MetricsAccumulator

import synchronization.CriticalSection

import transport.PayloadTransformer

/**
 * `target` is cast separately in each callback, so one instance is only usable through the
 * interfaces whose `kind` branch matches what `target` really is; callbacks that ignore `kind`
 * always assume a single fixed target type.
 */
class CallbackDispatcher(
    val target: Any,
    val kind: Int
) :
    NativeAd.OnNativeAdLoadedListener,
        Deferred.DeferredHandler<Any?>,
        Continuation<Any?, Any?>,
        Consumer<Any>,
        Predicate<Any>,
        PayloadTransformer<Any?, Any?>,
        ViewCommand,
        FunctionWithThrowable<Any?, Any?>,
        ActivationBarrierCallback,
        FlowableOnSubscribe<String>,
        ProgramaticContextualTriggers.Listener,
        MetricsLoggerClient.EngagementMetricsLoggerInterface,
        Dns,
        EventListener.Factory,
        CriticalSection<Any?>,
        StoreFunction<Any?, Any?>
{

        /**
         * Expects `target` to be the disconnect activity and installs the freshly loaded ad into
         * its container, keeping at most one live ad on the activity.
         */
        override fun onNativeAdLoaded(ad: NativeAd) {
            val disconnectingActivity = target as DisConnectingActivity
            // An ad that arrives after the activity is finishing, destroyed or being recreated is
            // destroyed immediately, so it is never attached to a dead window or left holding
            // resources.
            if (disconnectingActivity.isDestroyed || disconnectingActivity.isFinishing || disconnectingActivity.isChangingConfigurations) {
                ad.destroy()
            } else {
                // The earlier ad is destroyed before the field is overwritten; without this the
                // old ad could no longer be reached and destroyed.
                if (disconnectingActivity.nativeAd != null) disconnectingActivity.nativeAd!!.destroy()
                disconnectingActivity.nativeAd = ad

                val layoutInflater = disconnectingActivity.layoutInflater
                // The view is inflated without a parent and is attached only later, when the
                // container is cleared and refilled.
                val view = layoutInflater.inflate(R.layout.ad_unified, null)

                // Every ad asset view has to be present in the inflated layout.
                fun missingView(id: Int) = NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id)
                )
                // All nine lookups run before the try block, so a missing view throws out of this
                // callback instead of being caught and logged below.
                val advertiserView = AppUtils.findView(view, R.id.ad_advertiser) as TextView?
                    ?: throw missingView(R.id.ad_advertiser)
                val iconView = AppUtils.findView(view, R.id.ad_app_icon) as ImageView?
                    ?: throw missingView(R.id.ad_app_icon)
                val bodyView = AppUtils.findView(view, R.id.ad_body) as TextView?
                    ?: throw missingView(R.id.ad_body)
                val callToActionView = AppUtils.findView(view, R.id.ad_call_to_action) as Button?
                    ?: throw missingView(R.id.ad_call_to_action)
                val headlineView = AppUtils.findView(view, R.id.ad_headline) as TextView?
                    ?: throw missingView(R.id.ad_headline)
                val mediaView = AppUtils.findView(view, R.id.ad_media) as MediaView?
                    ?: throw missingView(R.id.ad_media)
                val priceView = AppUtils.findView(view, R.id.ad_price) as TextView?
                    ?: throw missingView(R.id.ad_price)
                val starsView = AppUtils.findView(view, R.id.ad_stars) as RatingBar?
                    ?: throw missingView(R.id.ad_stars)
                val storeView = AppUtils.findView(view, R.id.ad_store) as TextView?
                    ?: throw missingView(R.id.ad_store)
                // The layout's root view must itself be a NativeAdView; this cast also sits
                // outside the try block.
                val adView = view as NativeAdView
                // Set the media view.
                try {
                    // Each asset view has to be registered on the NativeAdView before the ad
                    // object is bound further down.
                    adView.mediaView = mediaView

                    // Set other ad assets.
                    adView.headlineView = headlineView
                    adView.bodyView = bodyView
                    adView.callToActionView = callToActionView
                    adView.iconView = iconView
                    adView.priceView = priceView
                    adView.starRatingView = starsView
                    adView.storeView = storeView
                    adView.advertiserView = advertiserView
                    (adView.headlineView as TextView).text = ad.headline
                    // The media content is set only when the ad provides one; otherwise the media
                    // view is left empty.
                    ad.mediaContent?.let { adView.mediaView!!.setMediaContent(it) }

                    // Optional text assets that are missing are made INVISIBLE, so they keep their
                    // space in the layout.
                    if (ad.body == null) {
                        adView.bodyView!!.visibility = View.INVISIBLE
                    } else {
                        adView.bodyView!!.visibility = View.VISIBLE
                        (adView.bodyView as TextView).text = ad.body
                    }
                    if (ad.callToAction == null) {
                        adView.callToActionView!!.visibility = View.INVISIBLE
                    } else {
                        adView.callToActionView!!.visibility = View.VISIBLE
                        (adView.callToActionView as Button).text = ad.callToAction
                    }
                    // The icon is the only asset set to GONE when missing, so its space collapses,
                    // unlike the others.
                    if (ad.icon == null) {
                        adView.iconView!!.visibility = View.GONE
                    } else {
                        (adView.iconView as ImageView).setImageDrawable(
                            ad.icon?.drawable
                        )
                        adView.iconView!!.visibility = View.VISIBLE
                    }
                    if (ad.price == null) {
                        adView.priceView!!.visibility = View.INVISIBLE
                    } else {
                        adView.priceView!!.visibility = View.VISIBLE
                        (adView.priceView as TextView).text = ad.price
                    }
                    if (ad.store == null) {
                        adView.storeView!!.visibility = View.INVISIBLE
                    } else {
                        adView.storeView!!.visibility = View.VISIBLE
                        (adView.storeView as TextView).text = ad.store
                    }
                    // The SDK reports the rating as a Double, and RatingBar needs a Float.
                    if (ad.starRating == null) {
                        adView.starRatingView!!.visibility = View.INVISIBLE
                    } else {
                        (adView.starRatingView as RatingBar).rating =
                            ad.starRating!!.toFloat()
                        adView.starRatingView!!.visibility = View.VISIBLE
                    }
                    if (ad.advertiser == null) {
                        adView.advertiserView!!.visibility = View.INVISIBLE
                    } else {
                        (adView.advertiserView as TextView).text = ad.advertiser
                        adView.advertiserView!!.visibility = View.VISIBLE
                    }

                    // The ad is bound only after every asset view has been registered and filled.
                    adView.setNativeAd(ad)

                    val mediaContent = ad.mediaContent
                    val vc = mediaContent?.videoController

                    // Video lifecycle callbacks are attached only when the media actually holds
                    // video, not merely when a controller exists.
                    if (vc != null && mediaContent!!.hasVideoContent()) {
                        vc.setVideoLifecycleCallbacks(AdVideoCallbacks())
                    }
                } catch (ex: Exception) {
                    // Any failure while filling the assets is only logged, and the view is still
                    // put into the container below, possibly half filled.
                    CoreLogger.logException(disconnectingActivity.logTag, "populateNativeAdView", ex, "")
                }

                // The container is cleared first so it only ever shows the newest ad view.
                disconnectingActivity.binding!!.container.removeAllViews()
                disconnectingActivity.binding!!.container.addView(adView)
                disconnectingActivity.binding!!.container.visibility =
                    View.VISIBLE
            }
        }

        /**
         * Forwards the deferred provider: kind 4 and kind 5 each reach their own proxy type, and
         * every other kind is treated as the analytics connector proxy.
         */
        override fun handle(provider: Provider<Any?>) {
            when(kind){
                4-> CrashlyticsNativeComponentDeferredProxy.b(target as CrashlyticsNativeComponentDeferredProxy, provider)
                5-> RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
                else-> ProxyAnalyticsConnector.a(target as ProxyAnalyticsConnector, provider)
            }

        }

        /**
         * Kind 8 forwards a triggered in-app message, kind 9 passes a campaign response to the
         * analytics events manager, and any other kind passes the response to the test device
         * helper.
         */
        override fun accept(t: Any) {
            when (kind) {
                8 -> FirebaseInAppMessaging.a(
                    target as FirebaseInAppMessaging,
                    t as TriggeredInAppMessage
                )
                9 -> (target as AnalyticsEventsManager).updateContextualTriggers(t as CampaignsResponse)
                else -> (target as TestDeviceHelper).processCampaignFetch(t as CampaignsResponse)
            }

        }

        /**
         * Kinds 13, 15 and 22 forward `input` to static helpers and return their result. Every
         * other kind, including the kind 28 instance built by `execute`, reads a dropped-event
         * cursor.
         */
        override fun apply(input: Any?): Any? {
            when (kind) {
                13 -> return EventGDTLogger.a(target as EventGDTLogger, input as SessionEvent)
                15 -> return C2_2.c(target as e2_2, input as UsageStatsManager)
                22 -> return u_2.a(target as u_2, input as LocationManager)
                else -> {
                    // Rows of (count, transport_name) for events that are too old.
                    val cursor = input as Cursor
                    // Column 0 is the count and column 1 the transport name, matching the order of
                    // the GROUP BY query in execute's kind 26 branch.
                    val store = target as EventStore
                    // Each grouped row becomes one drop record. For example, rows (3, "a") and (1,
                    // "b") lead to two calls: recordDropped(3, MESSAGE_TOO_OLD, "a") and then
                    // recordDropped(1, MESSAGE_TOO_OLD, "b").
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transportName = cursor.getString(1)
                        store.recordDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                    }
                    // The cursor is not closed here; this branch only walks it and returns null.
                    return null
                }
            }
        }

        /**
         * Kind 6 continues a task for the session reporting coordinator; any other kind expects
         * `target` to be a CountDownLatch.
         */
        override fun then(task: Task<Any?>): Any? {
            return when (kind) {
                6 -> SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
                else -> Utils.b(target as CountDownLatch, task)
            }
        }

        /**
         * Every call gets the same EventListener instance, taken from `target`.
         */
        override fun create(call: Call): EventListener = target as EventListener

        /**
         * Forwards each trigger event to the FlowableEmitter held in `target`.
         */
        override fun onEventTrigger(event: String) = ProgrammaticContextualTriggerFlowableModule.a(target as FlowableEmitter<String>, event)

        /**
         * Hands the subscriber's emitter to the module held in `target`.
         */
        override fun subscribe(emitter: FlowableEmitter<String>) = ProgrammaticContextualTriggerFlowableModule.b(target as ProgrammaticContextualTriggerFlowableModule, emitter)

        /**
         * Forwards the raw log bytes together with the transport held in `target`.
         */
        override fun logEvent(logBytes: ByteArray): Unit = TransportClientModule.a(target as TransportImpl, logBytes)

        /**
         * Filters campaign content against the String held in `target`.
         */
        override fun test(t: Any): Boolean = InAppMessageStreamManager.j(target as String, t as CampaignContent)

        /**
         * Runs when the activation barrier wait ends, forwarding to the object in `target`.
         */
        override fun onWaitFinished(): Unit = X5.a(target as X5)

        /**
         * `target` must be an array of AsyncDns; it is turned into one blocking Dns on every
         * lookup, and the lookup's result or exception passes straight through.
         */
        @Suppress("UNCHECKED_CAST")
        @OptIn(okhttp3.ExperimentalOkHttpApi::class)
        override fun lookup(hostname: String): List<InetAddress> = AsyncDns.toDns(*(target as Array<AsyncDns>)).lookup(hostname)

        /**
         * closeDrawer runs only when both checks pass, and the return value reports whether it ran.
         */
        override fun perform(drawerView: View): Boolean {
            val drawerLayout = target as DrawerLayout
            // A drawer that is closed, or whose lock mode is 2, is left as it is.
            return if (drawerLayout.isDrawerOpen(drawerView) && drawerLayout.getDrawerLockMode(drawerView) != 2) {
                drawerLayout.closeDrawer(drawerView)
                true
            } else {
                false
            }
        }

        /**
         * Commits content from an input method to the View held in `target`. Returns false only if
         * the read permission request fails; otherwise the result depends on whether the dispatch
         * returns null.
         */
        fun commitContent(c: InputContent, flags: Int, bundle: Bundle?): Boolean {
            var legacyBundle = bundle
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // Bit 1 asks for read permission on the content URI.
                if (flags and 1 != 0) {
                    try {
                        (c.impl as InputContentImpl).requestPermission()
                    } catch (e: Exception) {
                        Log.w(
                            "InputConnectionCompat",
                            "Can't insert content from IME; requestPermission() failed",
                            e
                        )
                        // The content is not dispatched if permission could not be granted.
                        return false
                    }
                    val inputContentInfo = (c.impl as InputContentImpl).unwrap() as Parcelable
                    // A copy is made so that adding the content info does not change the Bundle
                    // the caller passed in.
                    legacyBundle = if (bundle == null) {
                        Bundle()
                    } else {
                        Bundle(legacyBundle)
                    }
                    legacyBundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
                }
            }
            val info = c.impl as InputContentImpl
            val clipData = ClipData(
                info.getDescription(),
                ClipData.Item(info.getContentUri())
            )
            val builder: ContentPayloadBuilder
            // API 31 and newer use the platform payload builder; older versions fill the legacy
            // builder's fields directly. Both use source 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder = PlatformContentPayloadBuilder(clipData, 2)
            } else {
                builder = LegacyContentPayloadBuilder()
                builder.clip = clipData
                builder.source = 2
            }
            builder.setLinkUri(info.getLinkUri())
            // The extras are the caller's bundle as it was, or a copy that also carries the
            // content info, or null if none was given and bit 1 was not set.
            builder.setExtras(legacyBundle)
            // True only when dispatchContent returns null.
            return if (ViewContentDispatcher.dispatchContent(target as View, builder.build()) == null) {
                true
            } else {
                false
            }
        }

        /**
         * Runs database work chosen by `kind`. Each branch wraps its statements in one
         * transaction, and only marks it successful after every step has finished.
         */
        override fun execute(): Any? {
            return when(kind){
                24->{
                    // Kind 24: clears the dropped-event table and records the upload time
                    // together. If either statement throws, endTransaction runs without the
                    // success flag, so neither change is kept.
                    val helper = (target as MetricsUploadTask).eventStore as EventStore
                    val database = helper.getDatabase()
                    database.beginTransaction()
                    try {
                        database.compileStatement("DELETE FROM log_event_dropped").execute()
                        // The clock value is joined into the SQL text directly instead of being
                        // passed as a bound argument.
                        database.compileStatement(
                            "UPDATE global_log_event_state SET last_metrics_upload_ms=" + helper.clock.getTime()
                        ).execute()
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                    null
                }
                25->{
                    val store = target as EventStore
                    // Kind 25: each row of the dropped-event table is handed to a kind 4 query
                    // function along with an empty map and an accumulator, and the function's
                    // result must be ClientMetrics.
                    val accumulator = MetricsAccumulator(17)
                    val map = HashMap<Any?, Any?>()
                    val database = store.getDatabase()
                    database.beginTransaction()
                    try {
                        val metrics = EventStore.withCursor(
                            database.rawQuery(
                                "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                arrayOf<String>()
                            ),
                            StoreQueryFunction(store, 4, map, accumulator)
                        ) as ClientMetrics
                        database.setTransactionSuccessful()
                        // The metrics value is returned from inside try, but the finally block
                        // still ends the transaction after the success flag has been set.
                        metrics
                    } finally {
                        database.endTransaction()
                    }
                }

                26->{
                    val store = target as EventStore
                    // Kind 26: events older than the cleanup age expire. For example, with a clock
                    // of 1,000,000 ms and an age of 600,000 ms, the cutoff is 400,000, and rows
                    // with timestamp_ms below 400,000 are counted and then deleted.
                    val cutoff = store.clock.getTime() - store.config.eventCleanUpAge
                    val database = store.getDatabase()
                    database.beginTransaction()
                    try {
                        val args = arrayOf(cutoff.toString())
                        // Record the events that are about to expire, per transport, before deleting them.
                        EventStore.withCursor(
                            database.rawQuery(
                                "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                                args
                            ),
                            CallbackDispatcher(store, 28)
                        )
                        // The delete uses the same cutoff argument inside the same transaction, so
                        // the deleted rows are the ones that were just counted. The number of
                        // deleted rows is the result.
                        val delete = database.delete("events", "timestamp_ms < ?", args)
                        database.setTransactionSuccessful()
                        delete
                    } finally {
                        database.endTransaction()
                    }
                }
                else->{
                    // Any other kind: finds each transport context that still has at least one
                    // stored event and asks the initializer's scheduler to schedule it.
                    val initializer = target as WorkInitializer
                    val database = (initializer.store as EventStore).getDatabase()
                    database.beginTransaction()
                    val contexts: ArrayList<TransportContext>
                    try {
                        // The join with events combined with DISTINCT yields each context once,
                        // however many events point at it.
                        val cursor = database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        )
                        contexts = try {
                            val found = ArrayList<TransportContext>()
                            while (cursor.moveToNext()) {
                                val builder = TransportContext.builder()
                                builder.setBackendName(cursor.getString(1))
                                // The stored integer priority is turned back into its enum value
                                // through PriorityMapping.
                                builder.priority = PriorityMapping.fromValue(cursor.getInt(2))
                                val encodedExtras = cursor.getString(3)
                                // Extras are stored as Base64 text and decoded with the default
                                // flags; a null column stays null.
                                builder.extras = if (encodedExtras == null) null else Base64.decode(encodedExtras, 0)
                                found.add(builder.build())
                            }
                            found
                        } finally {
                            // The cursor is closed even if building a context throws.
                            cursor.close()
                        }
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                    // Scheduling happens only after the transaction has ended, so the scheduler is
                    // never called while the database transaction is open.
                    val iterator: Iterator<TransportContext> = contexts.iterator()
                    while (iterator.hasNext()) {
                        val context = iterator.next()
                        initializer.scheduler.schedule(context, 1, false)
                    }
                    null
                }

            }


        }

}
