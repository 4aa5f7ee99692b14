/*
 * Settings screen that shows the stored nickname and private key, copies the key, restores a
 * profile from a pasted key, logs out, opens and shares log files, and configures location
 * tracking. Saving location settings is a chain: the save button checks fine location first, then
 * on Android Q and later asks for background location behind an explanatory dialog. The permission
 * callback picks up the chain by request code until saveSettings writes the values. The view
 * binding exists only between onCreateView and onDestroyView, and every dialog and callback reads
 * the form through it.
 */
package com.selvevik.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.selvevik.app.R
import com.selvevik.app.crypto.KeyManager
import com.selvevik.app.data.Repository
import com.selvevik.app.databinding.FragmentSettingsBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment() {

    companion object {
        /**
         * Request codes passed to requestPermissions so onRequestPermissionsResult can tell the
         * foreground-location request from the later background-location request.
         */
        private const val REQ_BACKGROUND_LOCATION = 1002
        private const val REQ_FINE_LOCATION       = 1001
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; b asserts non-null, so reading it outside
     * that window throws NullPointerException.
     */
    private var _b: FragmentSettingsBinding? = null
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentSettingsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        b.tvNickname.text = KeyManager.getNickname(ctx) ?: "—"
        // The key is read once here, and the copy button below copies this same string, so a key
        // changed later is not seen until the view is recreated.
        val privKey = KeyManager.getPrivateKey(ctx) ?: "Ключ недоступен"
        b.tvPrivateKey.text = privKey
        b.btnCopyKey.setOnClickListener {
            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("private_key", privKey))
            toast("Ключ скопирован в буфер обмена")
        }
        b.btnRestoreHere.setOnClickListener { showRestoreDialog(ctx) }
        // On confirmation, clearAll runs, location is disabled and the messenger service is
        // stopped before navigating; the safe cast skips showRegister when the host is not
        // MainActivity.
        b.btnLogout.setOnClickListener {
            AlertDialog.Builder(ctx)
                .setTitle("Выйти из профиля?")
                .setMessage("Все локальные данные будут удалены. Восстановить профиль можно через приватный ключ.")
                .setPositiveButton("Выйти") { _, _ ->
                    KeyManager.clearAll(ctx)
                    LocationService.setEnabled(ctx, false)
                    MessengerService.stop(ctx)
                    (activity as? MainActivity)?.showRegister()
                }
                .setNegativeButton("Отмена", null)
                .show()
        }

        // The form is filled from LocationService's stored values; nothing is written back until
        // saveSettings runs.
        b.switchLocation.isChecked = LocationService.isEnabled(ctx)
        b.etLocationInterval.setText(LocationService.getInterval(ctx).toString())
        b.switchLog.isChecked = LocationService.isLogEnabled(ctx)

        b.btnViewLog.setOnClickListener { showLogChooser(ctx) }

        b.btnSaveSettings.setOnClickListener {
            val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED

            val wantOn = b.switchLocation.isChecked

            // Without fine location the click only requests fine and coarse together and stops;
            // saving resumes in onRequestPermissionsResult under REQ_FINE_LOCATION.
            if (wantOn && !fine) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION),
                    REQ_FINE_LOCATION)
                return@setOnClickListener
            }

            // From API 29 (Q) background location is a separate grant, so it is asked for only
            // once fine location is held. Skip still saves with tracking on. Turning the switch
            // off bypasses both checks and saves directly.
            if (wantOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val bg = ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (!bg) {
                    AlertDialog.Builder(ctx)
                        .setTitle("Геолокация в фоне")
                        .setMessage(
                            "Для отслеживания местоположения когда приложение закрыто " +
                            "выберите «Разрешить всегда» в следующем окне."
                        )
                        .setPositiveButton("Продолжить") { _, _ ->
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                REQ_BACKGROUND_LOCATION)
                        }
                        .setNegativeButton("Пропустить") { _, _ -> saveSettings(wantOn) }
                        .show()
                    return@setOnClickListener
                }
            }

            saveSettings(wantOn)
        }
    }

    private fun showLogChooser(ctx: Context) {
        val labels = arrayOf(
            "📍 Геолокация",
            "💬 Сообщения",
            "⚙️ Приложение"
        )
        // keys and labels are parallel arrays: the tapped index picks both the tag for
        // AppLogger.findLatestFile and the title, so the two must stay in the same order.
        val keys = arrayOf("geo", "messages", "app")
        AlertDialog.Builder(ctx)
            .setTitle("Какой лог показать?")
            .setItems(labels) { _, idx ->
                showLog(ctx, keys[idx], labels[idx])
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showLog(ctx: Context, tag: String, title: String) {
        val f = AppLogger.findLatestFile(tag)
        // A missing, deleted or zero-length file ends here with a hint toast instead of an empty
        // dialog.
        if (f == null || !f.exists() || f.length() == 0L) {
            toast("Лог «$title» пуст или не найден.\n" +
                  "Включите «Писать лог» и дождитесь событий.\n" +
                  "Папка: /storage/emulated/0/Download/messenger/")
            return
        }
        // Show only the last 80 lines of the log
        val lines = f.readLines().takeLast(80).joinToString("\n")
        AlertDialog.Builder(ctx)
            .setTitle("$title\n${f.name}")
            .setMessage(lines)
            .setPositiveButton("Закрыть", null)
            .setNeutralButton("Поделиться") { _, _ ->
                try {
                    // getUriForFile throws IllegalArgumentException when the file is not under a
                    // path configured for the provider with this authority; the catch turns that,
                    // or a failure to start the chooser, into a toast.
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        ctx, ctx.packageName + ".provider", f)
                    startActivity(
                        android.content.Intent.createChooser(
                            android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                                // The read grant lets the receiving app open the content URI;
                                // without it the attachment cannot be read.
                                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }, "Отправить лог")
                    )
                } catch (_: Exception) {
                    toast("Не удалось поделиться")
                }
            }
            .setNegativeButton("Очистить") { _, _ ->
                f.delete()
                // The file itself has been deleted, so the next showLog for this tag gets whatever
                // findLatestFile returns then, or the empty-log toast.
                toast("Лог очищен")
            }
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val ctx = requireContext()
        when (requestCode) {
            REQ_FINE_LOCATION -> {
                // Only grantResults[0], the fine-location result, decides; an empty array, as when
                // the request is interrupted, counts as denied. On denial the switch is unchecked
                // and nothing is saved.
                val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    b.switchLocation.isChecked = false
                    toast("Разрешение на геолокацию не выдано")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The same background-location dialog as the save button, shown now that fine
                    // location has just been granted.
                    AlertDialog.Builder(ctx)
                        .setTitle("Геолокация в фоне")
                        .setMessage(
                            "Для отслеживания местоположения когда приложение закрыто " +
                            "выберите «Разрешить всегда» в следующем окне."
                        )
                        .setPositiveButton("Продолжить") { _, _ ->
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                                REQ_BACKGROUND_LOCATION)
                        }
                        .setNegativeButton("Пропустить") { _, _ -> saveSettings(true) }
                        .show()
                } else {
                    // Before Q, fine location alone covers tracking, so tracking is saved as on.
                    saveSettings(true)
                }
            }
            // The background result itself is not inspected; the current switch state is saved
            // whether or not the user allowed it.
            REQ_BACKGROUND_LOCATION -> saveSettings(b.switchLocation.isChecked)
        }
    }

    private fun saveSettings(enabled: Boolean) {
        // Interval in minutes, defaults to 5 and is limited to 1..60
        val interval = b.etLocationInterval.text?.toString()?.trim()?.toIntOrNull() ?: 5
        // For example, blank or "abc" gives 5, "0" becomes 1 and "120" becomes 60; the clamped
        // value is written back so the field shows what was stored.
        val clamped  = interval.coerceIn(1, 60)
        b.etLocationInterval.setText(clamped.toString())
        // The log flag and the interval are stored before the enabled flag, so both are already in
        // place when tracking is switched on or off.
        LocationService.setLogEnabled(requireContext(), b.switchLog.isChecked)
        LocationService.setInterval(requireContext(), clamped)
        LocationService.setEnabled(requireContext(), enabled)
        toast("Настройки сохранены" +
            if (enabled) " · геолокация активна" else "")
    }

    private fun showRestoreDialog(ctx: Context) {
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp converted to pixels; at density 2.0 that is 48 px left and right and 24 px on
            // top.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        val etKey = EditText(ctx).apply {
            hint = "Вставьте приватный ключ"
            minLines = 2; maxLines = 4
            setTextColor(resources.getColor(R.color.text_primary, null))
            setHintTextColor(resources.getColor(R.color.text_hint, null))
        }
        layout.addView(etKey)
        AlertDialog.Builder(ctx)
            .setTitle("Восстановить профиль")
            .setMessage("Вставьте приватный ключ из Настроек старого устройства.")
            .setView(layout)
            .setPositiveButton("Восстановить") { _, _ ->
                val key = etKey.text?.toString()?.trim() ?: ""
                // Blank input, including input that is only whitespace before trimming, stops here
                // without calling the repository.
                if (key.isEmpty()) { toast("Вставьте приватный ключ"); return@setPositiveButton }
                // lifecycleScope belongs to the fragment, so the coroutine is cancelled when the
                // fragment is destroyed; the repository call runs on the IO dispatcher and its
                // result is handled back on the main thread.
                lifecycleScope.launch {
                    // restoreFromKey returns an error message, or null on success
                    val err = withContext(Dispatchers.IO) { Repository.restoreFromKey(requireContext(), key) }
                    // On success the nickname is read again from KeyManager for the toast, then
                    // the host shows the chat list and calls startGlobalWs; an error message is
                    // shown as a long toast.
                    if (err == null) {
                        toast("Профиль восстановлен: ${KeyManager.getNickname(requireContext()) ?: ""}")
                        (activity as? MainActivity)?.let { it.showChatList(); it.startGlobalWs() }
                    } else toast(err, true)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Used for every message on this screen: short by default, long when long is true, placed at
     * the top centre 80 px down.
     */
    fun toast(msg: String, long: Boolean = false) {
        Toast.makeText(requireContext(), msg,
            if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        ).apply { setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 80) }.show()
    }

    /**
     * Dropping the binding here releases the view hierarchy while the fragment instance itself may
     * stay alive on the back stack.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
