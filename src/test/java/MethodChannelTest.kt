/* MainActivity's method channel: power settings and device information, through the messenger. */
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Each test calls a method by name on MainActivity's channel. It checks the one-element reply and,
 * where relevant, the activity the call started.
 */
@RunWith(RobolectricTestRunner::class)
class MethodChannelTest {
    private val app = startApp()
    /**
     * Each read takes the next started activity off the shadow's queue. Tests therefore read it
     * once per call, keeping the intent in a local when they need it twice.
     */
    private val started get() = shadowOf(app).nextStartedActivity

    /**
     * Registers the component so that the package manager resolves intents aimed at it.
     */
    private fun resolvable(pkg: String, cls: String) = shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(pkg, cls))

    @Test
    fun kisitlamaVarMiIsTrueUntilTheAppIsExempt() {
        // The answer is true until the shadow PowerManager reports that the app ignores battery
        // optimizations.
        assertEquals(listOf(true), app.method("kisitlamaVarMi"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(listOf(false), app.method("kisitlamaVarMi"))
    }

    @Test
    fun ureticiPilAyariniAcOpensTheMiuiScreenWhenItResolves() {
        // The screen must both exist and match the action filter before the call opens it instead
        // of the fallback.
        val screen = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(screen)
        shadowOf(app.packageManager).addIntentFilterForActivity(screen, IntentFilter("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY"))
        assertEquals(listOf(true), app.method("ureticiPilAyariniAc"))
        assertEquals("com.miui.powerkeeper.ui.HiddenAppsConfigActivity", started.component!!.className)
    }

    @Test
    fun ureticiPilAyariniAcFallsBackToTheAppDetails() {
        // When no vendor screen resolves, the call opens the app details settings for
        // "package:<name>" and still replies true.
        assertEquals(listOf(true), app.method("ureticiPilAyariniAc"))
        val intent = started
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:" + app.packageName, intent.dataString)
    }

    @Test
    fun muafiyetIsteAsksForTheExemption() {
        assertEquals(listOf(true), app.method("muafiyetIste"))
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started.action)
    }

    @Test
    fun cihazBilgisiDescribesTheDevice() {
        // The test expects sdk 35 for the SDK it runs under, and an empty "arayuz" when no vendor
        // property is set.
        val info = app.method("cihazBilgisi") as List<*>
        assertEquals(
            mapOf("marka" to Build.MANUFACTURER, "model" to Build.MODEL, "android" to Build.VERSION.RELEASE, "sdk" to 35, "arayuz" to ""),
            info[0]
        )
    }

    @Test
    fun cihazBilgisiLabelsTheFirstVendorInterfaceThatIsSet() {
        // Both properties are set, yet the expected label comes from the second. That means the
        // property set on the second line is checked before the one set on the first.
        ShadowSystemProperties.override("ro.build.version.oneui", "6")
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        assertEquals("MIUI V14", ((app.method("cihazBilgisi") as List<*>)[0] as Map<*, *>)["arayuz"])
    }

    @Test
    fun otoBaslatAyariniAcOpensTheFirstAutoStartScreenThatResolves() {
        // With nothing resolvable the reply is false. After two screens are registered, the
        // BgStartUpManagerActivity one is started, so it comes earlier among the candidates.
        assertEquals(listOf(false), app.method("otoBaslatAyariniAc"))
        resolvable("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        resolvable("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        assertEquals(listOf(true), app.method("otoBaslatAyariniAc"))
        assertEquals("com.vivo.permissionmanager.activity.BgStartUpManagerActivity", started.component!!.className)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method with no handler gets a null reply rather than a list.
        assertNull(app.method("pilDurumu"))
    }
}
