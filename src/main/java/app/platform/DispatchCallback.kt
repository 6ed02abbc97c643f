/*
 * Bundles several callback interfaces into one class so a single object can act as a task
 * continuation, completion, success or failure listener, method-call handler or instance factory.
 * kind picks which body runs, and target holds the object that body casts and acts on. Each method
 * switches on kind on its own, so an instance only fits the interfaces and kind values its creator
 * pairs it with. target is cast without checks, so a mismatched pair fails with
 * ClassCastException. The method-call handler serves MainActivity's named calls for power settings
 * and device information, and always answers through the result object.
 */
package app.platform

import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log

import appcheck.RecaptchaAppCheckProvider

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import com.wixakurye.app.MainActivity
import components.FirebaseContext
import components.ValueProvider
import futures.FutureListener
import futures.ListenableFuture
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import location.ErrorCodes
import location.LocationClient
import location.LocationServiceCheck
import location.LocationSettingsResponse
import location.LocationSettingsStates
import location.PositionCallback
import messaging.BindRequest
import messaging.WakeLockHolder

import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Objects
import java.util.concurrent.ScheduledFuture

/**
 * Shared callback that carries one target object and runs the body selected by [kind].
 */
class DispatchCallback(
    val target: Any?,
    val kind: Int,
) :
    Continuation<Any?, Any?>, OnCompleteListener<Any?>, ValueProvider, FutureListener, ObjectConstructor<Any?>,
    MethodChannel.MethodCallHandler, OnSuccessListener<Any?>, OnFailureListener {
    /**
     * Ignores the container and returns target itself, whatever kind is.
     */
    override fun create(container: FirebaseContext): Any? = target

    /**
     * Creates a new instance from target. Kind 9 treats target as a no-argument Constructor; any
     * other kind treats it as a Class and allocates it through Gson's UnsafeAllocator.
     */
    override fun construct(): Any? = when (kind) {
        9 -> {
            val constructor = target as Constructor<*>
            try {
                // Each reflective failure is rethrown as RuntimeException, labelled with the
                // constructor text from Gson's ReflectionHelper.
                constructor.newInstance()
            } catch (exception: InstantiationException) {
                throw RuntimeException(
                    "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                    exception
                )
            } catch (exception: InvocationTargetException) {
                // Passes the cause rather than the reflection wrapper, so callers see the
                // exception thrown inside the constructor itself.
                throw RuntimeException(
                    "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                    exception.cause
                )
            } catch (exception: IllegalAccessException) {
                throw RuntimeException(
                    "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                    exception
                )
            }
        }

        else -> {
            val type = target as Class<*>
            try {
                UnsafeAllocator.INSTANCE.newInstance(type)
            } catch (e: Exception) {
                // Any failure of the allocation is wrapped with the type in the message, so the
                // caller learns which class could not be built.
                throw RuntimeException(
                    "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                    e
                )
            }
        }
    }

    /**
     * Stores future.get() in the c field of the c2.d_2 target. Kind 6 casts the value to S1.b_2
     * and every other kind casts it to Y1.b_2, so the future must yield the matching type or the
     * cast throws.
     */
    override fun onDone(future: ListenableFuture<*>) {
        when (kind) {
            6 -> {
                (target as c2.d_2).c.set(future.get() as S1.b_2)
            }

            else -> {
                (target as c2.d_2).c.set(future.get() as Y1.b_2)
            }
        }
    }

    /**
     * Kinds 2 to 4 ignore the task's outcome. Kind 2 passes target as an Intent to
     * WakeLockHolder.completeWakefulIntent, kind 3 completes a BindRequest's task source, and kind 4
     * cancels a ScheduledFuture. All other kinds reply through the Result held in a
     * LocationServiceCheck.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            2 -> {
                WakeLockHolder.completeWakefulIntent(target as Intent)
            }

            3 -> {
                (target as BindRequest).taskCompletionSource.trySetResult(null)
            }

            // With false, a run already in progress is not interrupted; only runs that have not
            // started are stopped.
            4 -> {
                (target as ScheduledFuture<*>).cancel(false)
            }

            else -> {
                val holder = target as LocationServiceCheck
                // A failed task and a null result both send the same error() reply built from
                // ErrorCodes with 3, so the receiver cannot tell the two cases apart.
                if (!task.isSuccessful) {
                    holder.result.error(
                        ErrorCodes.code(3),
                        ErrorCodes.description(3),
                        null
                    )
                    return
                }
                val result = task.result as LocationSettingsResponse?
                if (result != null) {
                    // The reply is true when GPS or network location is usable, for example only
                    // the network gives true. Null states give false, not an error.
                    val states: LocationSettingsStates? = result.result.states
                    holder.result.success(
                        ((states != null) && states.isGpsUsable) || ((states != null) && states.isNetworkLocationUsable)
                    )
                } else {
                    holder.result.error(
                        ErrorCodes.code(3),
                        ErrorCodes.description(3),
                        null
                    )
                }
            }
        }
    }

    override fun onFailure(e: Exception) {
        (target as PositionCallback).let {
            // Every failure, whatever e is, is logged and reported to the PositionCallback target
            // as onError(2).
            Log.e("Geolocator", "Error trying to get last the last known GPS location")
            it.onError(2)
        }
    }

    /**
     * Each recognised name replies once with success() and returns early, so only a null or
     * unknown call.method reaches the final notImplemented() reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        if (call.method != null) {
            when (call.method) {
                "kisitlamaVarMi" -> {
                    var pm: PowerManager? = null
                    val sp = activity.getSystemService("power")
                    if (sp is PowerManager) pm = sp
                    // If the service is missing or is not a PowerManager, pm stays null and the
                    // reply is false. Otherwise the reply is true when the app is not exempt from
                    // battery optimizations.
                    val varMi = (pm != null) && !pm.isIgnoringBatteryOptimizations(activity.packageName)
                    result.success(varMi)
                    return
                }

                "ureticiPilAyariniAc" -> {
                    var ok = false
                    // Used as the label only if reading the application label throws.
                    var label = "SampleApp"
                    try {
                        label = activity.packageManager.getApplicationLabel(activity.applicationInfo)
                            .toString()
                    } catch (ignored: Exception) {
                    }
                    val i = Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
                        .setComponent(
                            ComponentName(
                                "com.miui.powerkeeper",
                                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                            )
                        )
                        .putExtra("package_name", activity.packageName)
                        .putExtra("package_label", label)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // resolveActivity is checked first, so the vendor screen is launched only on
                    // devices that have that component. Without it, the fallback below handles the
                    // launch.
                    if (activity.packageManager.resolveActivity(i, 0) != null) {
                        try {
                            activity.startActivity(i)
                            ok = true
                        } catch (ignored: Exception) {
                        }
                    }
                    // Fall back to the app's system settings page
                    if (!ok) {
                        try {
                            activity.startActivity(
                                Intent(
                                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                                    Uri.parse("package:" + activity.packageName)
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            ok = true
                        } catch (e: Exception) {
                            ok = false
                        }
                    }
                    result.success(ok)
                    return
                }

                "muafiyetIste" -> {
                    // The reply is true when either launch returned without throwing. The second
                    // intent is tried only if the direct exemption request throws.
                    var ok = false
                    try {
                        activity.startActivity(
                            Intent(
                                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                        ok = true
                    } catch (e: Exception) {
                        try {
                            activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                            ok = true
                        } catch (ignored: Exception) {
                        }
                    }
                    result.success(ok)
                    return
                }

                "cihazBilgisi" -> {
                    // Stays empty, not null, when no listed property has a value, so arayuz is
                    // still sent.
                    var arayuz: String? = ""
                    // Vendor system properties naming the manufacturer's UI layer; the first non-blank one wins
                    for (p in listOf(
                        Pair("ro.mi.os.version.name", "HyperOS"),
                        Pair("ro.miui.ui.version.name", "MIUI"),
                        Pair("ro.build.version.opporom", "ColorOS"),
                        Pair("ro.vivo.os.version", "FuntouchOS"),
                        Pair("ro.build.version.emui", "EMUI"),
                        Pair("ro.build.version.magic", "MagicOS"),
                        Pair("ro.build.version.oneui", "OneUI")
                    )) {
                        var deger: String?
                        try {
                            // SystemProperties is reached by reflection. Any failure counts as an
                            // empty value, and the loop moves on to the next property.
                            val c = Class.forName("android.os.SystemProperties")
                            val m =
                                c.getMethod("get", String::class.java)
                            // The method is static, so the receiver is null, and the property key is
                            // the only argument.
                            val o = m.invoke(null, p.first)
                            deger = o as? String ?: ""
                        } catch (ignored: Exception) {
                            deger = ""
                        }
                        if (!deger.isNullOrBlank()) {
                            // Built from the label, a space and the value. The break
                            // keeps the first match in list order.
                            arayuz = "${p.second} $deger"
                            break
                        }
                    }
                    result.success(mapOf(
                        Pair(
                            "marka",
                            (Build.MANUFACTURER ?: "")
                        ),
                        Pair("model", (Build.MODEL ?: "")),
                        Pair("android", (Build.VERSION.RELEASE ?: "")),
                        Pair("sdk", Build.VERSION.SDK_INT),
                        Pair("arayuz", arayuz)
                    ))
                    return
                }

                "otoBaslatAyariniAc" -> {
                    var ok = false
                    // Vendor auto-start settings screens, tried in order
                    for (p in listOf(
                        Pair(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        ),
                        Pair(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                        ),
                        Pair(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"
                        ),
                        Pair(
                            "com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"
                        ),
                        Pair(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                        ),
                        Pair(
                            "com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                        ),
                        Pair(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                        ),
                        Pair(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"
                        ),
                        Pair(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"
                        ),
                        Pair(
                            "com.asus.mobilemanager",
                            "com.asus.mobilemanager.autostart.AutoStartActivity"
                        )
                    )) {
                        // Each candidate is an explicit component. Components absent on this
                        // device fail resolveActivity and are skipped.
                        val i = Intent().setComponent(ComponentName(p.first, p.second))
                        // The loop ends at the first component that resolves, whether or not
                        // startActivity throws. ok is true only when that launch returned
                        // normally.
                        if (activity.packageManager.resolveActivity(i, 0) != null) {
                            try {
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                activity.startActivity(i)
                                ok = true
                                break
                            } catch (ignored: Exception) {
                                break
                            }
                        }
                    }
                    result.success(ok)
                    return
                }
            }
        }
        result.notImplemented()
    }

    /**
     * Kind 14 starts the LocationClient target's position updates with its own options and
     * ignores result. Any other kind casts result to Location and passes it to the PositionCallback
     * target.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            14 -> {
                val client = target as LocationClient
                client.startPositionUpdates(client.options)
            }

            else -> {
                (target as PositionCallback).onPosition(result as Location)
            }
        }
    }

    /**
     * Kind 0 chains a reCAPTCHA execution onto the client task. Any other kind reads a Bundle
     * response and returns a token string or throws IOException.
     */
    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            0 -> {
                val holder = target as RecaptchaAppCheckProvider
                return if (task.isSuccessful) {
                    // Runs executeTask with holder.action. The returned Task becomes this
                    // continuation's result, so callers wait on the execution and not on the
                    // client lookup.
                    val client = task.result as RecaptchaTasksClient
                    client.executeTask(holder.action)
                } else {
                    Log.w(
                        "rCEAppCheckProvider", "Recaptcha task failed", task.exception
                    )
                    // requireNonNull turns a failed task that carries no exception into a
                    // NullPointerException here, instead of building a failed task from null.
                    Tasks.forException<Any?>(
                        Objects.requireNonNull<Exception>(
                            task.exception
                        )
                    )
                }
            }

            else -> {
                // An IOException failure of the task is rethrown as it is; other failures
                // surface wrapped, as Task.getResult does.
                val response = task.getResult(
                    IOException::class.java
                ) as Bundle?
                var token: String? = null
                if (response == null) {
                    // A null bundle is handled the same way as a reply that has neither a
                    // token nor an error.
                    throw IOException("SERVICE_NOT_AVAILABLE")
                }
                // Order of precedence: registration_id, then unregistered, then error. The
                // first of the two token keys that is present is returned.
                token = response.getString("registration_id")
                if (token == null) {
                    token = response.getString("unregistered")
                    if (token == null) {
                        val err = response.getString("error")
                        // The error value RST becomes INSTANCE_ID_RESET. Any other error
                        // string becomes the exception message unchanged.
                        if ("RST" == err) {
                            throw IOException("INSTANCE_ID_RESET")
                        } else if (err != null) {
                            throw IOException(err)
                        } else {
                            // Logs the whole bundle with a stack trace before failing, so an
                            // unknown reply shape can be traced.
                            Log.w(
                                "FirebaseMessaging",
                                "Unexpected response: " + response,
                                Throwable()
                            )
                            throw IOException("SERVICE_NOT_AVAILABLE")
                        }
                    }
                }
                return token
            }
        }
    }
}
