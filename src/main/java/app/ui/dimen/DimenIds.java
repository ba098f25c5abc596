/*
 * Holds one static integer constant, used as an identifier for a dimension value.
 */
package app.ui.dimen;

public final class DimenIds {
    public static final int dimen_16dp = 2131165279;
}
