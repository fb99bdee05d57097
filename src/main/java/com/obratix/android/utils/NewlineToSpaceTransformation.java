/*
 * Text transformation that displays every newline as a space, so the shown text stays on one line
 * while the underlying text keeps its line breaks.
 */
package com.obratix.android.utils;

import android.text.method.ReplacementTransformationMethod;

public final class NewlineToSpaceTransformation extends ReplacementTransformationMethod {
    @Override
    protected final char[] getOriginal() {
        return new char[] {'\n'};
    }

    @Override
    protected final char[] getReplacement() {
        return new char[] {' '};
    }
}
