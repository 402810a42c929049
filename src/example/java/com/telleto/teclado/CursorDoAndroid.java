package com.telleto.teclado;

import android.text.Layout;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Parte do Android: o Robolectric, sem os gráficos nativos (que não existem para Linux em Arm),
 * não sabe medir o texto e manda o cursor das setas para o começo. Aqui o cursor anda um
 * caractere por vez, como num texto da esquerda para a direita. robolectric.properties o liga.
 */
@Implements(Layout.class)
public class CursorDoAndroid {
    @RealObject
    private Layout layout;

    @Implementation
    protected int getOffsetToLeftOf(int offset) {
        return TextUtils.getOffsetBefore(layout.getText(), offset);
    }

    @Implementation
    protected int getOffsetToRightOf(int offset) {
        return TextUtils.getOffsetAfter(layout.getText(), offset);
    }
}
