/*
 * Immutable pair of a UI text and a long_ flag, both set once by the constructor.
 */
package io.github.talvinor.contour.model;

import io.github.talvinor.contour.ui.UiText;

/** One brief confirmation line. */
public final class Notice {
    public final UiText text;
    public final boolean long_;

    public Notice(UiText text, boolean long_) {
        this.text = text;
        this.long_ = long_;
    }
}
