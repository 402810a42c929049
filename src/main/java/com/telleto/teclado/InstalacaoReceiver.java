package com.telleto.teclado;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Recebe o resultado da instalação da atualização.
 *
 * Quando o sistema pede confirmação, abre a tela de confirmação, a não ser
 * numa instalação silenciosa; nesse caso só guarda que falta confirmar.
 */
public class InstalacaoReceiver extends BroadcastReceiver {
    /** Ação do resultado da instalação. */
    public static final String ACAO = "com.telleto.teclado.RESULTADO_INSTALACAO";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return;
        // Application context, since the receiver context is only good during onReceive. Starting
        // an activity from it needs FLAG_ACTIVITY_NEW_TASK.
        Context app = ctx.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences(Atualizador.PREFS, Context.MODE_PRIVATE);
        // A missing status reads as STATUS_FAILURE and is stored as an error.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // Instalação silenciosa: não abre a tela de confirmação.
        boolean silenciosa = intent.getBooleanExtra("silencioso", false);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = null;
            // The typed getParcelableExtra overload exists from API 33; older versions use the
            // untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // A silent install, or a missing confirmation intent, only sets precisa_confirmar.
            if (confirmar != null && !silenciosa) {
                confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    app.startActivity(confirmar);
                } catch (Exception ignorado) {
                }
            } else {
                // Guarda que a instalação ainda precisa de confirmação.
                p.edit().putBoolean("precisa_confirmar", true).apply();
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Success clears both the stored error and the pending-confirmation flag.
            p.edit().remove("erro_instalacao").remove("precisa_confirmar").apply();
        } else {
            String mensagem = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Stored as, for example, "Falha 3", with ": " and the system text appended when one
            // is given.
            p.edit().putString("erro_instalacao", "Falha " + status
                    + (mensagem != null ? ": " + mensagem : "")).apply();
        }
    }
}
