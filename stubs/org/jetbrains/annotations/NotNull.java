// Stand-in for the annotation library's @NotNull, which comes from this code's maker and is not used here.
package org.jetbrains.annotations;

public @interface NotNull {
}
