// Stand-in for the support annotation that ships with the Enhance SDK, which no registry serves.
package fgl.android.support.annotation;

public @interface Nullable {
}
