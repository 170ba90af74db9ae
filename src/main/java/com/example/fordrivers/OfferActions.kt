/*
 * Sends a driver's response on an active load to the server, with a phone number taken from the
 * "driver" preferences or asked for in a dialog. askPhoneAndSend settles the number and passes it
 * to sendOffer, which calls the API on the IO dispatcher and shows the result as a toast on the
 * main thread.
 */
package com.example.fordrivers

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.example.evdero.ActiveLoad
import com.example.fordrivers.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun askPhoneAndSend(context: Context, load: ActiveLoad) {
    val prefs = context.getSharedPreferences("driver", Context.MODE_PRIVATE)
    val saved = prefs.getString("phone", null)

    // A saved non-blank number skips the dialog, so the driver is asked only until a number is
    // stored.
    if (!saved.isNullOrBlank()) {
        sendOffer(context, load, saved)
        return
    }

    val input = EditText(context)
    input.hint = "Введите телефон"
    input.inputType = InputType.TYPE_CLASS_PHONE

    AlertDialog.Builder(context)
        .setTitle("Ваш телефон")
        .setView(input)
        .setPositiveButton("Отправить") { _, _ ->
            val phone = input.text.toString().trim()
            if (phone.isNotBlank()) {
                // Saved before sending, so the number is kept even if the request then fails.
                prefs.edit().putString("phone", phone).apply()
                sendOffer(context, load, phone)
            } else {
                Toast.makeText(context, "Введите номер", Toast.LENGTH_SHORT).show()
            }
        }
        .setNegativeButton("Отмена", null)
        .show()
}

fun sendOffer(context: Context, load: ActiveLoad, phone: String) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // A load id that is not numeric, such as "abc", is sent as 0.
            val response = RetrofitClient.api.submitOffer(
                loadId = load.id.toLongOrNull() ?: 0L,
                phone = phone,
                currency = "Интересует",
                comment = "Отклик из Android-приложения"
            )
            withContext(Dispatchers.Main) {
                if (response.ok) {
                    Toast.makeText(context, "Отклик отправлен", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, response.message ?: "Ошибка отправки", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (_: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ошибка сети", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
