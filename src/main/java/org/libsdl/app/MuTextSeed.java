package org.libsdl.app;

/**
 * Semilla del campo de texto de Android: texto y posición del cursor que
 * MuActivity fija antes de abrir el teclado.
 */
public final class MuTextSeed {
    private static String sText = "";
    private static int sCaret = 0;

    private MuTextSeed() {}

    /** MuActivity siembra ANTES de abrir el teclado. */
    public static synchronized void set(String text, int caret) {
        // Null is stored as an empty string, so text() never returns null. The caret then clamps,
        // e.g. caret 10 on "abc" gives 3 and −2 gives 0.
        sText = (text != null) ? text : "";
        // El cursor se acota al rango del texto.
        sCaret = Math.max(0, Math.min(caret, sText.length()));
    }

    static synchronized String text() { return sText; }
    static synchronized int caret() { return sCaret; }
}
