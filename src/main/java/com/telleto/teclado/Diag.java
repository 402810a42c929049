package com.telleto.teclado;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Registro de diagnóstico em memória. Fica desligado até a pessoa ligar nos
 * ajustes. Serve para achar letra dobrada.
 */
final class Diag {
    /** Ligado pelos ajustes. */
    static volatile boolean ligado = false;

    private static final ArrayDeque<String> eventos = new ArrayDeque<>();
    /**
     * Cap: with 600 lines held, each new line drops the oldest.
     */
    private static final int MAX = 600;

    private Diag() { }

    /**
     * Does nothing while off. Timestamps are uptimeMillis, counted from boot without deep sleep,
     * so only the differences between lines mean anything.
     */
    static synchronized void log(String linha) {
        if (!ligado) return;
        eventos.addLast(SystemClock.uptimeMillis() + " " + linha);
        // Teto: remove os eventos mais antigos.
        while (eventos.size() > MAX) eventos.removeFirst();
    }

    static synchronized void limpar() { eventos.clear(); }

    static synchronized int quantos() { return eventos.size(); }

    /** Identificador curto da tecla. */
    static String idTecla(Object key) {
        // Keeps the last four decimal digits of the identity hash. The id is stable for one key
        // object while it lives, but different keys can share an id.
        return "t" + (System.identityHashCode(key) % 10000);
    }

    /** Texto completo do registro, com um cabeçalho sobre a versão instalada,
     * o aparelho, o leitor de tela e o modo um toque. */
    static synchronized String texto(Context ctx) {
        StringBuilder s = new StringBuilder();
        s.append("Registro do Telleto Teclado\n");
        s.append("versao: ").append(Atualizador.nomeInstalado(ctx)).append('\n');
        s.append("aparelho: ").append(android.os.Build.MANUFACTURER).append(' ')
         .append(android.os.Build.MODEL).append(", Android ")
         .append(android.os.Build.VERSION.RELEASE)
         .append(" (").append(android.os.Build.VERSION.SDK_INT).append(")\n");
        // Each header lookup is guarded on its own, so a failure there still leaves the event list
        // in the output.
        try {
            android.view.accessibility.AccessibilityManager am =
                    (android.view.accessibility.AccessibilityManager)
                    ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean leitor = am != null && am.isTouchExplorationEnabled();
            s.append("leitor de tela (exploracao por toque): ").append(leitor).append('\n');
        } catch (Throwable ignorado) { }
        try {
            s.append("modo um toque: ").append(
                    Atualizador.prefsModo(ctx).getBoolean("modo_um_toque", false))
                    .append('\n');
        } catch (Throwable ignorado) { }
        s.append("---\n");
        // Safe to iterate because log and limpar take the same class lock.
        for (String e : eventos) s.append(e).append('\n');
        return s.toString();
    }
}
