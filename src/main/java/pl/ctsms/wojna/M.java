package pl.ctsms.wojna;

/**
 * The shared helpers and singletons under the name some files use
 */
public final class M extends Resources {
}
