package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

/**
 * Sustituto de la actividad Java de SDL3, que no está en este repositorio: solo
 * lo que usa MuActivity. Carga las bibliotecas nativas, crea la superficie del
 * juego y el campo de texto, cuya conexión de entrada parte de MuTextSeed.
 */
public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static View mSurface;
    protected static View mTextEdit;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A library that is not here is logged and the activity goes on.
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "no se pudo cargar " + lib + ": " + e.getMessage());
            }
        }
        mSingleton = this;
        mSurface = new SurfaceView(this);
        mTextEdit = new View(this) {
            @Override
            public boolean onCheckIsTextEditor() { return true; }

            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                BaseInputConnection ic = new BaseInputConnection(this, true);
                Editable e = ic.getEditable();
                e.replace(0, e.length(), MuTextSeed.text());
                Selection.setSelection(e, MuTextSeed.caret());
                outAttrs.initialSelStart = outAttrs.initialSelEnd = MuTextSeed.caret();
                return ic;
            }
        };
        mTextEdit.setFocusableInTouchMode(true);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mSurface);
        layout.addView(mTextEdit);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        mSurface = null;
        mTextEdit = null;
        super.onDestroy();
    }
}
