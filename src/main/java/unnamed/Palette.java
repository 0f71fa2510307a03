package unnamed;

/**
 * Terrain colour of each landscape, by Battle.skyIndex
 */
public final class Palette {

    public static final int[] colors = {0x5A4632};
}
