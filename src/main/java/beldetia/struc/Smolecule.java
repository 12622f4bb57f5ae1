package beldetia.struc;

/**
 * The former compact molecule form; it holds nothing any more, as no calculation reads it.
 */
public final class Smolecule {
}
