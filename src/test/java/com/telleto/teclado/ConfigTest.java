/*
 * Drives the settings screen through the Inicio harness: each test opens ConfigActivity with the
 * keyboard on its test field, taps buttons by label and reads the status line, which is the view
 * marked as a polite live region. Where a setting should change the keyboard, focar restarts it on
 * a fresh empty field before the check.
 */
package com.telleto.teclado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A tela de ajustes, tocada como a pessoa toca, e o que cada ajuste muda no teclado. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Plain text with no variation; paired with Enter action 0 it matches the texto entry of
     * Inicio.CAMPOS.
     */
    private static final int TEXTO = InputType.TYPE_CLASS_TEXT;

    @Test
    @Config(shadows = TecladoTest.SeletorDoSistema.class)
    public void abreOsTecladosDoSistemaEOSeletor() {
        Inicio a = Inicio.abrir();
        a.passo("Abrir configurações de teclados");
        // getNextStartedActivity removes the intent it returns, so this is the one the first tap
        // started.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(a.config).getNextStartedActivity().getAction());
        // The static flag is cleared first, so the assertion only passes if the second tap opens
        // the system picker.
        TecladoTest.SeletorDoSistema.aberto = false;
        a.passo("Escolher o teclado agora");
        assertTrue(TecladoTest.SeletorDoSistema.aberto);
    }

    @Test
    public void teclasGrandesRemontamOTecladoMaisAlto() {
        Inicio a = Inicio.abrir();
        // Heights are layout pixels: 60 dp normal and 74 dp large, times the density, rounded; at
        // density 2.0 that is 120 and 148 px.
        int normal = a.achar("k").getLayoutParams().height;
        a.passo("Teclas grandes");
        assertEquals("Teclas grandes.", a.estado());
        // Refocusing rebuilds the keyboard inside the same vista, so achar finds the new k key.
        a.focar(TEXTO, 0);
        int grande = a.achar("k").getLayoutParams().height;
        float d = a.config.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(60 * d), normal);
        assertEquals(Math.round(74 * d), grande);
        a.passo("Teclas normais");
        a.focar(TEXTO, 0);
        assertEquals(normal, a.achar("k").getLayoutParams().height);
    }

    @Test
    public void chavesMudamOQueOTecladoFaz() {
        Inicio a = Inicio.abrir();
        // After these toggles vibration is off, voce stays unaccented, the word is announced on
        // space, and enviar asks for a second tap.
        a.passo("Ligar ou desligar a vibração");
        assertEquals("Vibração desligada.", a.estado());
        a.passo("Ligar ou desligar o som das teclas");
        a.passo("Ligar ou desligar a correção automática (voce vira você)");
        a.passo("Ligar ou desligar a leitura da palavra ao dar espaço");
        a.passo("Ligar ou desligar a conferência antes de enviar");
        a.focar(TEXTO, EditorInfo.IME_ACTION_SEND);
        View k = a.achar("k");
        a.passo("k");
        // Robolectric reports -1 when the view performed no haptic feedback.
        assertEquals(-1, shadowOf(k).lastHapticFeedbackPerformed());
        // Clears the k so the field holds only the word under test.
        a.campo.setText("");
        a.passos("v", "o", "c", "e", "espaço");
        assertEquals("voce ", a.texto());
        assertEquals("voce", a.ultimoAnuncio());
        a.passo("enviar");
        assertEquals("Mensagem: voce . Toque em enviar de novo para enviar.", a.ultimoAnuncio());
        // A second toggle turns vibration back on for the next keyboard started.
        a.passo("Ligar ou desligar a vibração");
        a.focar(TEXTO, 0);
        k = a.achar("k");
        a.passo("k");
        assertEquals(android.view.HapticFeedbackConstants.KEYBOARD_TAP,
                shadowOf(k).lastHapticFeedbackPerformed());
    }

    @Test
    public void esquecerAsPalavrasAprendidasValeParaOTecladoAberto() {
        Inicio a = Inicio.abrir();
        a.focar(TEXTO, 0);
        a.passos("z", "u", "l", "m", "o", "espaço", "z", "u");
        // achar throws when nothing has the label, so this line alone checks that the suggestion
        // exists.
        a.achar("Sugestão: zulmo");
        a.passo("Esquecer as palavras que o teclado aprendeu");
        assertEquals("Palavras aprendidas apagadas. Vale a partir de agora.", a.estado());
        a.passos("l", "espaço", "z", "e", "l", "d", "a", "espaço", "z", "u");
        assertThrows(IllegalArgumentException.class, () -> a.achar("Sugestão: zulmo"));
        // Only zelda is stored: zulmo left the preferences too, and zul, typed just after the
        // reset, was not kept.
        assertEquals(java.util.Set.of("zelda"),
                Atualizador.prefsModo(a.config).getStringSet("aprendidas", null));
    }

    @Test
    public void atalhosSalvamRecusamLeemEApagam() {
        Inicio a = Inicio.abrir();
        a.passo("Ler meus atalhos");
        assertEquals("Você ainda não tem atalhos.", a.estado());
        String recusa = "Escreva uma abreviação sem espaços e o texto completo.";
        // Rejected abbreviations are empty, contain a space or contain an equals sign. escrever
        // splits only at the first equals sign, so bd=b=d writes b=d into the field.
        for (String sigla : new String[]{"", "b d", "b=d"}) {
            a.passo("escrever:Abreviação, por exemplo bd=" + sigla);
            a.passo("escrever:Texto completo, por exemplo Bom dia, tudo bem?=Bom dia");
            a.passo("Salvar atalho");
            assertEquals(recusa, a.estado());
        }
        // Surrounding spaces are not a rejection; the save message shows BD trimmed and the
        // listing shows bd. Later saves rewrite only the text field.
        a.passo("escrever:Abreviação, por exemplo bd= BD ");
        a.passo("escrever:Texto completo, por exemplo Bom dia, tudo bem?=");
        a.passo("Salvar atalho");
        assertEquals(recusa, a.estado());
        a.passo("escrever:Texto completo, por exemplo Bom dia, tudo bem?=Bom dia, {hora}");
        a.passo("Salvar atalho");
        assertEquals("Atalho salvo: BD vira Bom dia, {hora}", a.estado());
        a.passo("escrever:Abreviação, por exemplo bd=obg");
        a.passo("escrever:Texto completo, por exemplo Bom dia, tudo bem?=Muito obrigado");
        a.passo("Salvar atalho");
        a.passo("Ler meus atalhos");
        assertEquals("bd vira Bom dia, {hora}. obg vira Muito obrigado", a.estado());
        a.focar(TEXTO, 0);
        a.passos("o", "b", "g", "espaço");
        assertEquals("Muito obrigado ", a.texto());
        a.passo("Apagar todos os atalhos");
        a.passo("Ler meus atalhos");
        assertEquals("Você ainda não tem atalhos.", a.estado());
    }

    @Test
    public void permissaoDoMicrofone() {
        Inicio a = Inicio.abrir();
        a.passo("Permitir o microfone");
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a.config).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.config.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.passo("Permitir o microfone");
        assertEquals("O microfone já está permitido.", a.estado());
    }

    @Test
    public void campoDeTesteTemVariasLinhasEMaiusculaNoComeco() {
        Inicio a = Inicio.abrir();
        // The first letter is capitalized, ↵ inserts a break in the multi-line field, and the t
        // after it stays lower case.
        a.passos("o", "i", "↵", "t", "u");
        assertEquals("Oi\ntu", a.texto());
        assertNotEquals(0, a.campo.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }
}
