package beldetia.calculations.topology;

/**
 * Prepares an object before it is compared.
 */
public interface Preprocessor<T>
{
  T preprocess(T target);
}
