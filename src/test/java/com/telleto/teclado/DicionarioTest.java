/*
 * Calls the static Dicionario functions directly with the application context, with no keyboard
 * involved, and pins the rules behind suggestions, corrections, shortcuts and dictation.
 */
package com.telleto.teclado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As regras do dicionário em que as sugestões e as correções se apoiam. */
@RunWith(RobolectricTestRunner.class)
public class DicionarioTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void sugereCompletaSemAcentoGuardaOJeitoEAprendeSoPalavrasDeLetras() {
        // One letter gives nothing. Matching ignores accents, so voce finds você, and the typed
        // case shape is copied onto each suggestion.
        assertEquals(List.of(), Dicionario.sugerir(ctx, "v", 3));
        assertEquals(List.of("você", "vocês"), Dicionario.sugerir(ctx, "voce", 3));
        assertEquals(List.of("Obrigado", "Obrigada"), Dicionario.sugerir(ctx, "Obr", 3));
        assertEquals(List.of("OBRIGADO", "OBRIGADA"), Dicionario.sugerir(ctx, "OBR", 3));
        // Only Xaropada comes back, in lower case; xarope1 holds a digit, and xar is not offered
        // either.
        Dicionario.aprender(ctx, "xarope1");
        Dicionario.aprender(ctx, "xar");
        Dicionario.aprender(ctx, "Xaropada");
        assertEquals(List.of("xaropada"), Dicionario.sugerir(ctx, "xa", 3));
    }

    @Test
    public void corrigeErrosConhecidosComOJeitoDoQueFoiDigitadoEAtalhoVenceACorrecao() {
        // With the flag set, known errors follow the typed case, though VC yields Você. Like
        // already correct words, esta, ate and so give null.
        assertEquals("NÃO", Dicionario.corrigir(ctx, "NAO", true));
        assertEquals("Você", Dicionario.corrigir(ctx, "VC", true));
        assertEquals("você", Dicionario.corrigir(ctx, "voce", true));
        assertNull(Dicionario.corrigir(ctx, "voce", false));
        for (String mantida : new String[]{"esta", "ate", "so", "você", "casa"}) {
            assertNull(mantida, Dicionario.corrigir(ctx, mantida, true));
        }
        // Abbreviations are trimmed and lower-cased, so vc replaces VC. A shortcut applies even
        // with correction off.
        Dicionario.salvarAtalho(ctx, " VC ", "vamos combinar");
        Dicionario.salvarAtalho(ctx, "vc", "vem cá");
        assertEquals("vem cá", Dicionario.corrigir(ctx, "VC", false));
        assertEquals(List.of("vc vira vem cá"), Dicionario.listarAtalhos(ctx));
    }

    @Test
    public void corrigeOTextoComOsAcentosDoArquivoEArrumaAPontuacao() {
        // Dictionary accents, sentence capitals and spacing around punctuation are fixed, while
        // 3.5, 3,5 and 10:30 keep their marks.
        assertEquals("Você já comeu? Não, o almoço tá no ônibus.",
                Dicionario.corrigirTexto(ctx, "voce ja comeu ?nao ,o almoco tá  no onibus."));
        assertEquals("Esta mesa ate so os pais. ÁGUA, 3.5",
                Dicionario.corrigirTexto(ctx, "esta mesa ate so os pais. AGUA,3.5"));
        assertEquals("Às 10:30, custa 3,5", Dicionario.corrigirTexto(ctx, "às 10:30 ,custa 3,5"));
    }

    @Test
    public void pontuacaoFaladaSabeQuandoPontoEhSubstantivoEArrumaAsQuebras() {
        // Spoken ponto ends a sentence except after o, where it stays a noun. nova linha breaks
        // the line and capitalizes the next word.
        assertEquals("vamos lá.", Dicionario.pontuacaoFalada("vamos lá ponto"));
        assertEquals("chegou o ponto", Dicionario.pontuacaoFalada("chegou o ponto"));
        assertEquals("sim; não...", Dicionario.pontuacaoFalada("sim ponto e vírgula não reticências"));
        assertEquals("oi\nTudo", Dicionario.pontuacaoFalada("oi nova linha tudo"));
        assertEquals("às 10:30, 3,5", Dicionario.pontuacaoFalada("às 10:30 vírgula 3,5"));
        assertEquals("", Dicionario.pontuacaoFalada("  "));
    }

    @Test
    public void comandoFaladoIgnoraCaixaAcentoEPontuacaoMasSoAFraseInteira() {
        // Case, accents and punctuation are ignored, but a command inside a longer phrase yields
        // null.
        assertEquals("hora", Dicionario.comandoFalado("Que horas são?"));
        assertEquals("apagar_palavra", Dicionario.comandoFalado("Apagar última palavra."));
        assertNull(Dicionario.comandoFalado("apagar tudo que escrevi"));
    }
}
