/*
 * Walks a new user through granting the permissions and system settings the app needs, then lets
 * them go on to registration or restore a profile from a private key. Each button starts a
 * permission request or a settings screen through one of the activity-result launchers. Every
 * launcher callback, and onResume, calls refresh, which re-reads the real grant state and repaints
 * each row. The battery row is the exception: it also trusts a flag stored in the setup_prefs
 * preferences. The continue and restore buttons stay disabled until the four required items are
 * satisfied.
 */
package com.selvevik.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.Repository
import com.selvevik.app.databinding.FragmentSetupBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetupFragment : Fragment() {

    /**
     * Holds the view binding only while the view exists; onDestroyView clears it so the fragment
     * does not keep the old view tree alive.
     */
    private var _b: FragmentSetupBinding? = null
    /**
     * Non-null accessor that throws if used before onCreateView or after onDestroyView, so only
     * touch it while the view is alive.
     */
    private val b get() = _b!!

    /**
     * Shared by the microphone, camera and location requests; the callback ignores the result map
     * and calls refresh, which checks the real grant state itself.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh() }

    /**
     * Like the other launchers, this one is registered as a property initializer, before the
     * fragment is created, which the result API requires.
     */
    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refresh() }

    // Вспомогательный лаунчер для открытия настроек экрана
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Any return from a screen opened through this launcher, whatever the user did there, sets
        // this flag; refresh then counts the battery item as done even if the system still applies
        // optimization.
        requireContext().getSharedPreferences("setup_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("battery_btn_pressed", true).apply()
        refresh()
    }

    private val storageLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { refresh() }

    /**
     * Used for the all-files access screen on Android 11–12 and for the overlay screen; neither is a
     * runtime permission, so refresh reads them from isExternalStorageManager and canDrawOverlays
     * instead of the result.
     */
    private val storageSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refresh() }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentSetupBinding.inflate(i, c, false)
        return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.btnMic.setOnClickListener {
            permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
        b.btnCam.setOnClickListener {
            permLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }
        b.btnNotif.setOnClickListener {
            // Below API 33 the click does nothing; refresh hides this row there and treats
            // notifications as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // ── BATTERY ──────────────────────────────────────
        b.btnBattery.setOnClickListener {
            // Case-insensitive match of the manufacturer string against the two checked names;
            // only then is the vendor power screen tried first.
            val isMiui = Build.MANUFACTURER.equals("Xiaomi", true) ||
                         Build.MANUFACTURER.equals("Redmi",  true)

            // Xiaomi: action = POWER_HIDE_MODE_APP_LIST + category DEFAULT
            val miuiPowerIntent = try { Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST")
                .addCategory(Intent.CATEGORY_DEFAULT) } catch (_: Throwable) { null }

            // Set only when a launch call returns without throwing, so each fallback runs only if
            // the previous step failed, e.g. launch throws ActivityNotFoundException because no
            // activity handles the vendor action.
            var launched = false

            // 1. MIUI
            if (isMiui && miuiPowerIntent != null) {
                try { settingsLauncher.launch(miuiPowerIntent); launched = true } catch (_: Exception) {}
            }

            // 2. Стандартный Android
            if (!launched) {
                try {
                    // Asks the system to exempt just this package, which needs a data uri of the
                    // form package:<name>.
                    val stock = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .also { it.data = Uri.parse("package:${requireContext().packageName}") }
                    settingsLauncher.launch(stock); launched = true
                } catch (_: Exception) {}
            }

            // 3. Общий список оптимизации — последний fallback
            if (!launched) {
                try {
                    // General list with no package; if this also throws, the click silently does
                    // nothing.
                    settingsLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (_: Exception) {}
            }
        }

        b.btnGeo.setOnClickListener {
            // Both location permissions are requested together, but refresh marks the row done
            // only when fine location is granted.
            permLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }

        b.btnOverlay.setOnClickListener {
            storageSettingsLauncher.launch(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                       Uri.parse("package:${requireContext().packageName}"))
            )
        }

        b.btnStorage.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+: разрешения на изображения и видео
                storageLauncher.launch(arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                ))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11–12: MANAGE_ALL_FILES_ACCESS через настройки
                try {
                    // Tries the per-app all-files screen first; if no activity handles it, falls
                    // back to the general all-files list without a package.
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        .also { it.data = Uri.parse("package:${requireContext().packageName}") }
                    storageSettingsLauncher.launch(intent)
                } catch (_: Exception) {
                    try {
                        storageSettingsLauncher.launch(
                            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        )
                    } catch (_: Exception) {}
                }
            } else {
                // Android 10 и ниже: READ/WRITE_EXTERNAL_STORAGE через диалог
                storageLauncher.launch(arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ))
            }
        }

        // Reachable only while refresh has left the button enabled.
        b.btnContinue.setOnClickListener {
            (activity as? MainActivity)?.showRegister()
        }

        b.btnRestore.setOnClickListener {
            showRestoreDialog()
        }

        // Paints the state at once; onResume repeats it on every return to the fragment, so
        // changes made in system settings show even when no launcher callback fires.
        refresh()
    }

    override fun onResume() { super.onResume(); refresh() }

    /**
     * Rebuilds every row from current system state, so it is safe to call repeatedly and from any
     * launcher callback.
     */
    private fun refresh() {
        val ctx = requireContext()

        val micOk  = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                     PackageManager.PERMISSION_GRANTED
        val camOk  = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                     PackageManager.PERMISSION_GRANTED
        val notifOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED else true

        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val buttonPressed = ctx.getSharedPreferences("setup_prefs", Context.MODE_PRIVATE)
            .getBoolean("battery_btn_pressed", false)
        // Done if the system reports this package as exempt from battery optimization, or if the
        // stored flag is set.
        val battOk = pm.isIgnoringBatteryOptimizations(ctx.packageName) || buttonPressed

        val geoOk  = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                     PackageManager.PERMISSION_GRANTED
        val overlayOk = Settings.canDrawOverlays(ctx)

        // Follows the same version split as the storage button: on API 31, for example, the result
        // comes from isExternalStorageManager, not from any runtime permission; on 33+ only the
        // images permission is checked.
        val storageOk = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                Environment.isExternalStorageManager()
            else ->
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

        // Обновляем текст подсказки под версию Android
        b.tvStorageHint.text = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> "Доступ к медиафайлам (Android 13+)"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R         -> "Доступ ко всем файлам (Android 11–12)"
            else                                                    -> "Чтение/запись внешнего хранилища"
        }

        // The required argument only picks the button tint; which items actually gate the continue
        // button is decided separately below.
        setItemState(b.iconMic,     b.btnMic,     micOk,     required = true)
        setItemState(b.iconCam,     b.btnCam,     camOk,     required = false)
        setItemState(b.iconNotif,   b.btnNotif,   notifOk,   required = true)
        setItemState(b.iconBattery, b.btnBattery, battOk,    required = true)
        setItemState(b.iconOverlay, b.btnOverlay, overlayOk, required = true)
        setItemState(b.iconStorage, b.btnStorage, storageOk, required = false)
        setItemState(b.iconGeo,     b.btnGeo,     geoOk,     required = false)

        // Notifications need no runtime grant below API 33, so the row is hidden and notifOk is
        // already true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            b.itemNotif.visibility = View.GONE

        // Only microphone, notifications, battery and overlay gate progress. Example: the first
        // three granted but overlay not, so both buttons are disabled and drawn at 0.45 alpha;
        // camera, storage and location never block.
        val canContinue = micOk && notifOk && battOk && overlayOk
        b.btnContinue.isEnabled = canContinue
        b.btnContinue.alpha     = if (canContinue) 1f else 0.45f
        b.btnRestore.isEnabled  = canContinue
        b.btnRestore.alpha      = if (canContinue) 1f else 0.45f
    }

    /**
     * A granted item gets a check mark and a disabled button so it cannot be requested again;
     * otherwise the button is re-enabled and tinted according to required.
     */
    private fun setItemState(
        icon: com.google.android.material.textview.MaterialTextView,
        btn: com.google.android.material.button.MaterialButton,
        done: Boolean,
        required: Boolean
    ) {
        if (done) {
            btn.text = "✓"
            btn.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2E7D32"))
            btn.isEnabled = false
        } else {
            btn.text = "Дать"
            btn.backgroundTintList = ColorStateList.valueOf(
                if (required) Color.parseColor("#5288C1") else Color.parseColor("#3A5068")
            )
            btn.isEnabled = true
        }
    }

    private fun showRestoreDialog() {
        val ctx = requireContext()
        // Converts dp to pixels: at density 2.0, 24 dp becomes 48 px of side padding and 8 dp
        // becomes 16 px.
        val dp  = resources.displayMetrics.density
        val pad = (24 * dp).toInt()

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, (8 * dp).toInt(), pad, 0)
        }

        // Только поле для ключа
        val etKey = EditText(ctx).apply {
            hint = "Приватный ключ"
            minLines = 2
            maxLines = 4
            setTextColor(Color.parseColor("#E8EAED"))
            setHintTextColor(Color.parseColor("#6A8399"))
        }

        val hint = TextView(ctx).apply {
            text = "Вставьте приватный ключ из Настроек старого телефона."
            textSize = 13f
            setTextColor(Color.parseColor("#9AACBE"))
            setPadding(0, 0, 0, (8 * dp).toInt())
        }

        container.addView(hint)
        container.addView(etKey)

        AlertDialog.Builder(ctx)
            .setTitle("Восстановить профиль")
            .setView(container)
            .setPositiveButton("Восстановить") { _, _ ->
                val key = etKey.text?.toString()?.trim() ?: ""
                // An empty key after trimming only shows a toast; the dialog still closes, because
                // the builder's positive button always dismisses it.
                if (key.isEmpty()) { showToast("Вставьте приватный ключ"); return@setPositiveButton }
                // Runs in the fragment's lifecycle scope, so the work is cancelled if the fragment
                // is destroyed; the repository call is moved to the IO dispatcher.
                lifecycleScope.launch {
                    val err = withContext(Dispatchers.IO) {
                        // Yields null on success, otherwise an error message that is shown in a
                        // long toast.
                        Repository.restoreFromKey(requireContext(), key)
                    }
                    if (err == null) {
                        // A missing nickname falls back to an empty string, so the toast still
                        // shows.
                        val name = KeyManager.getNickname(requireContext()) ?: ""
                        showToast("Профиль восстановлен: $name")
                        (activity as? MainActivity)?.let {
                            it.showChatList()
                            it.startGlobalWs()
                        }
                    } else {
                        showToast(err, long = true)
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showToast(msg: String, long: Boolean = false) {
        // Always placed at the top, centred horizontally, with an 80-pixel vertical offset that is
        // not scaled by density.
        Toast.makeText(requireContext(), msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
            .apply { setGravity(android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL, 0, 80) }
            .show()
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
