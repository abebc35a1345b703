package io.github.talvinor.contour.core.native_;

/**
 * The context a WalkPlay guard check runs in: NORMAL or RESET.
 */
public enum WalkPlayGuard$Context {
   NORMAL,
   RESET;
}
