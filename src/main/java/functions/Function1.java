package functions;

/** A function that takes 1 argument. */
public interface Function1<P1, R> extends kotlin.Function<R> {
  /**
   * Applies the function to one argument and returns its result.
   */
  R invoke(P1 t1);
}
