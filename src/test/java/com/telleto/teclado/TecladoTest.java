/*
 * Drives the real keyboard through the Inicio harness, which opens it on a focused field that can
 * be refocused mid-test with a new input type and editor action. Each test presses keys by their
 * label with passo or passos, then checks the field text, cursor, clipboard or last spoken
 * announcement. Step strings with a prefix such as longo:, acao: or levantar: name a different
 * kind of touch on the labelled key. The picker shadow only records a request in a static flag
 * that one test resets and then reads.
 */
package com.telleto.teclado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** O teclado num campo de verdade, tocado como a pessoa toca. */
@RunWith(RobolectricTestRunner.class)
public class TecladoTest {
    /**
     * Plain text class; tests OR flags onto it for sentence caps, multi-line or password fields.
     */
    private static final int TEXTO = InputType.TYPE_CLASS_TEXT;

    /** O seletor de teclados é do sistema: aqui só se guarda que foi pedido. */
    @Implements(InputMethodManager.class)
    public static class SeletorDoSistema extends ShadowInputMethodManager {
        /**
         * Static, so it keeps its value across tests in the same process; the globe test clears it
         * before pressing the key.
         */
        static boolean aberto;

        /**
         * Replaces the system picker call so pressing the globe can be observed without a real
         * picker.
         */
        @Implementation
        protected void showInputMethodPicker() {
            aberto = true;
        }
    }

    /**
     * The second argument is the editor's IME action, for example EditorInfo.IME_ACTION_SEND,
     * which decides the action key.
     */
    private static Inicio abrir(int tipo, int opcoes) {
        Inicio a = Inicio.abrir();
        a.focar(tipo, opcoes);
        return a;
    }

    /** O texto que já estava no campo, com o cursor no fim e a tela já desenhada. */
    private static void escrito(Inicio a, String texto) {
        // Writes straight into the field without the keyboard, then puts the cursor at the end,
        // e.g. 7 for "ab defg".
        a.campo.setText(texto);
        a.campo.setSelection(texto.length());
        // Lets the main looper run the work posted by the text change before the next key press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void digitaLetrasSimbolosEEmojisECampoDeNumeroAbreNosSimbolos() {
        Inicio a = abrir(TEXTO, 0);
        // Only 😂 reaches the text, so the 😀 step switches into the emoji set rather than typing.
        a.passos("o", "i", "?123", "1", "@", "ABC", "k", "😀", "😂", "ABC", "z");
        assertEquals("oi1@k😂z", a.texto());
        a.focar(InputType.TYPE_CLASS_PHONE, 0);
        a.passos("5", "#");
        assertEquals("5#", a.texto());
        // A phone field opens straight on symbols, so 5 and # type without ?123 and the back key
        // reads ABC.
        assertEquals("ABC", ((android.widget.TextView) a.achar("Voltar para as letras")).getText());
    }

    @Test
    public void shiftUmaMaiusculaDoisToquesFixaUmToqueDesligaEMaiusculaAutomatica() {
        Inicio a = abrir(TEXTO | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        // Sentence caps makes the first letter and the one after ". " uppercase without touching
        // shift.
        a.passos("o", "i", ".", "espaço", "e");
        assertEquals("Oi. E", a.texto());
        // One shift tap uppercases only the next letter: X up, y down.
        a.passos("⇧", "x", "y");
        assertEquals("Oi. EXy", a.texto());
        a.achar("⇧").performClick();
        a.achar("⇧").performClick();
        // After two quick taps and the wait, caps lock is on, so a and b both come out uppercase.
        a.esperar();
        a.passos("a", "b");
        assertEquals("Todas maiúsculas ligadas", a.ultimoAnuncio());
        // The locked key shows ⇪; tapping it unlocks, so c stays lowercase.
        a.passos("⇪", "c");
        assertEquals("Oi. EXyABc", a.texto());
        // Dois toques rápidos também quando a maiúscula automática já estava ligada.
        a.passos(".", "espaço");
        a.achar("⇧").performClick();
        a.achar("⇧").performClick();
        a.passos("d", "e");
        assertEquals("Oi. EXyABc. DE", a.texto());
    }

    @Test
    public void toqueLongoMostraAcentosQueTambemSaoAcoesDoTalkBack() {
        Inicio a = abrir(TEXTO, 0);
        // Long press opens a popup of variants (a to ã, 3 to ³), and the same variants exist as
        // accessibility actions, as "Digitar ç" types without a popup.
        a.passos("longo:a", "ã", "longo:3", "³", "acao:Digitar ç", "longo:e");
        assertTrue(a.achar("ê").isShown());
        a.passo("é");
        assertEquals("ã³çé", a.texto());
        a.passo("?123");
        // The symbol keys have variants too: long press on $ offers £.
        a.passo("longo:$");
        a.passo("£");
        assertEquals("ã³çé£", a.texto());
    }

    @Test
    public void apagarUmSelecaoRepeticaoPalavraTudoEDesfazer() {
        Inicio a = abrir(TEXTO, 0);
        // "tudo" selects all of "ab defgc", so one ⌫ clears the whole field.
        a.passos("a", "b", "espaço", "d", "e", "f", "g", "c", "tudo", "⌫");
        assertEquals("", a.texto());
        // Undo restores "ab defgc" and one ⌫ takes the c back off.
        a.passos("acao:Desfazer o que apaguei", "⌫");
        assertEquals("ab defg", a.texto());
        View apagar = a.achar("⌫");
        apagar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Holding ⌫ for 800 ms repeats the delete; after release it must stop, so the text stays a
        // prefix of "ab defg" of at most 4 characters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        apagar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.texto(), a.texto().length() <= 4 && "ab defg".startsWith(a.texto()));
        // O toque longo pelo TalkBack não tem dedo para soltar: apaga um só.
        escrito(a, "ab defg");
        a.passo("longo:⌫");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ab def", a.texto());
        escrito(a, "um dois tres");
        // Removes "tres" but keeps the space before it and names the word in the announcement.
        a.passo("acao:Apagar a última palavra");
        assertEquals("um dois ", a.texto());
        assertEquals("Palavra apagada: tres", a.ultimoAnuncio());
        a.campo.setSelection(3);
        a.passo("acao:Apagar todo o texto");
        assertEquals("", a.texto());
        a.passo("acao:Desfazer o que apaguei");
        assertEquals("um dois ", a.texto());
    }

    @Test
    public void sugestoesIgnoramAcentoTrocamAPalavraEPalavraAprendidaVemPrimeiro() {
        Inicio a = abrir(TEXTO, 0);
        a.passos("v", "o", "c", "e");
        // The suggestion "você" matches the unaccented "voce", replaces it and adds a space.
        a.passo("você");
        assertEquals("você ", a.texto());
        // "quintal" is typed out in full, then offered back after just "qui".
        a.passos("q", "u", "i", "n", "t", "a", "l", "espaço", "q", "u", "i");
        assertEquals("quintal", ((android.widget.TextView) a.achar("Sugestão: quintal")).getText());
        assertEquals("você quintal qui", a.texto());
        // Picking "quinta" after "quin" replaces the partial word, not appends to it.
        a.passos("n", "quinta");
        assertEquals("você quintal quinta ", a.texto());
    }

    @Test
    public void espacoCorrigeExpandeAtalhoPoeDoisPontosEFalaAPalavra() {
        Inicio a = abrir(TEXTO, 0);
        // Space alone corrects "voce" to "você" and announces the change.
        a.passos("v", "o", "c", "e", "espaço");
        assertEquals("você ", a.texto());
        assertEquals("Corrigido para você", a.ultimoAnuncio());
        // Shift then a second click is a double tap, so "nao" is corrected and fully uppercased to
        // "NÃO"; ⇪ then unlocks.
        a.passo("⇧");
        a.achar("⇧").performClick();
        a.passos("n", "a", "o", "espaço", "⇪");
        assertEquals("você NÃO ", a.texto());
        // A saved shortcut expands on space, with {data} replaced by today's date.
        Dicionario.salvarAtalho(a.config, "bd", "Bom dia, {data}");
        a.passos("b", "d", "espaço");
        assertEquals("você NÃO Bom dia, " + Dicionario.dataDeHoje() + " ", a.texto());
        a.campo.setText("");
        // Two spaces after a word become ". ".
        a.passos("o", "i", "espaço", "espaço");
        assertEquals("oi. ", a.texto());
    }

    @Test
    public void enterSegueOCampoEConfereAntesDeEnviar() {
        // Editor options choose the action key: enviar, ir, buscar, próx., each with its own
        // description.
        Inicio a = abrir(TEXTO, EditorInfo.IME_ACTION_SEND);
        List<Integer> acoes = new ArrayList<>();
        a.campo.setOnEditorActionListener((v, id, e) -> acoes.add(id));
        assertEquals("Enviar", a.achar("enviar").getContentDescription());
        a.passos("o", "i", "enviar");
        // The action reaches the field's listener exactly once, with the send id.
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), acoes);
        a.focar(TEXTO, EditorInfo.IME_ACTION_GO);
        assertEquals("Ir", a.achar("ir").getContentDescription());
        a.focar(TEXTO, EditorInfo.IME_ACTION_SEARCH);
        // achar throws IllegalArgumentException when no view matches, so a bare call checks that
        // the key exists.
        a.achar("buscar");
        a.focar(TEXTO, EditorInfo.IME_ACTION_NEXT);
        a.achar("próx.");
        // In a multi-line field the return key inserts a newline instead of firing the action.
        a.focar(TEXTO | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_DONE);
        a.passos("o", "i", "↵");
        assertEquals("oi\n", a.texto());
    }

    @Test
    public void barraDeEdicaoMoveSelecionaCopiaColaELe() {
        Inicio a = abrir(TEXTO, 0);
        // "Bom dia. Tudo bem" has 17 characters, so the cursor starts at 17.
        escrito(a, "Bom dia. Tudo bem");
        // ◀ steps back one to 16; previous word then jumps to 14, the start of "bem".
        a.passo("◀");
        assertEquals(16, a.campo.getSelectionStart());
        a.passo("acao:Palavra anterior");
        assertEquals(14, a.campo.getSelectionStart());
        a.passo("acao:Ir para o início do texto");
        assertEquals(0, a.campo.getSelectionStart());
        // From 0, next word stops at 3, the end of "Bom"; ▶ moves one more to 4.
        a.passo("acao:Próxima palavra");
        assertEquals(3, a.campo.getSelectionStart());
        a.passo("▶");
        assertEquals(4, a.campo.getSelectionStart());
        // With the cursor at 4, "ler" announces the text before it, "Bom ".
        a.passo("ler");
        assertEquals("Bom ", a.ultimoAnuncio());
        a.passo("acao:Ir para o fim do texto");
        a.passo("acao:Ler a última palavra");
        assertEquals("bem", a.ultimoAnuncio());
        a.passo("acao:Ler a última frase");
        assertEquals("Tudo bem", a.ultimoAnuncio());
        a.passo("acao:Ler o texto todo");
        assertEquals("Bom dia. Tudo bem", a.ultimoAnuncio());
        a.passo("acao:Contar palavras e caracteres");
        assertEquals("17 caracteres e 4 palavras.", a.ultimoAnuncio());
        // Going to the end after select-all collapses the selection, so paste appends a second
        // copy while the clipboard holds one.
        a.passos("tudo", "copiar", "acao:Ir para o fim do texto", "colar");
        assertEquals("Bom dia. Tudo bemBom dia. Tudo bem", a.texto());
        ClipboardManager cm = (ClipboardManager) a.config.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bom dia. Tudo bem", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    @Config(shadows = SeletorDoSistema.class)
    public void globoAbreOSeletorTrocaOModoEAbreOsAjustes() {
        Inicio a = abrir(TEXTO, 0);
        SeletorDoSistema.aberto = false;
        a.passo("🌐");
        assertTrue(SeletorDoSistema.aberto);
        a.passo("longo:🌐");
        // Long press on the globe turns one-touch mode on; the action turns it back off, read with
        // default true so only a stored false passes.
        assertTrue(Atualizador.prefsModo(a.config).getBoolean("modo_um_toque", false));
        a.passo("acao:Mudar modo de digitação");
        assertFalse(Atualizador.prefsModo(a.config).getBoolean("modo_um_toque", true));
        a.passo("acao:Abrir configurações do teclado");
        Intent aberta = shadowOf(a.config.getApplication()).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), aberta.getComponent().getClassName());
    }

    @Test
    public void modoUmToqueDigitaATeclaOndeODedoSai() {
        Inicio a = abrir(TEXTO, 0);
        // Outside one-touch mode, lifting a finger over k types nothing.
        a.passo("levantar:k");
        assertEquals("", a.texto());
        a.passo("Usar um toque");
        // The field is focused again after switching modes, before the lift-off steps type k,
        // switch to symbols and type 7.
        a.focar(TEXTO, 0);
        a.passos("levantar:k", "levantar:?123", "levantar:7");
        assertEquals("k7", a.texto());
    }

    @Test
    public void campoDeSenhaNaoSugereNaoDitaNaoLeNemGuardaODesfazer() {
        Inicio a = abrir(TEXTO | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        // A password field leaves "voce" uncorrected, and ⌫ still removes the x.
        a.passos("v", "o", "c", "e", "espaço", "x", "⌫");
        assertEquals("voce ", a.texto());
        assertThrows(IllegalArgumentException.class, () -> a.achar("Ditar por voz"));
        assertThrows(IllegalArgumentException.class, () -> a.achar("Sugestão: você"));
        for (String acao : new String[]{"Ler a última palavra", "Ler o texto todo",
                "Contar palavras e caracteres"}) {
            a.passo("acao:" + acao);
            // Each reading or counting action is refused with an announcement starting with "Não".
            assertTrue(a.ultimoAnuncio(), a.ultimoAnuncio().startsWith("Não"));
        }
        a.passo("acao:Apagar a última palavra");
        // The word delete announces without naming the deleted word.
        assertEquals("Palavra apagada.", a.ultimoAnuncio());
        a.passos("x", "y", "tudo", "⌫", "z", "acao:Apagar todo o texto");
        // Undo has nothing to restore after several deletions, so the text stays empty.
        a.passo("acao:Desfazer o que apaguei");
        assertEquals("Nada para desfazer.", a.ultimoAnuncio());
        assertEquals("", a.texto());
    }

    @Test
    public void registroGuardaToquesETamanhosNuncaLetras() {
        Inicio a = abrir(TEXTO, 0);
        // Turns the touch log on; the field is refocused before typing.
        a.passo("Ligar ou desligar o registro de toques (para achar letra dobrada)");
        a.focar(TEXTO, 0);
        a.passos("ç", "Copiar registro (para colar numa conversa)");
        ClipboardManager cm = (ClipboardManager) a.config.getSystemService(Context.CLIPBOARD_SERVICE);
        String registro = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied log records counts and the kind of touch, but never the character typed.
        assertTrue(registro, registro.contains("escreveu 1 caractere(s)"));
        assertTrue(registro.contains("clique digitou"));
        assertFalse(registro.contains("ç"));
    }
}
