/*
 * Exposes one permission name string as Manifest.permission.C2D_MESSAGE for other code.
 */
package io.brimevo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "fr.fopenitentiaire.permission.C2D_MESSAGE";
  }
}
