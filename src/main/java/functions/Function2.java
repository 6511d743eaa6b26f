package functions;

/** A function that takes 2 arguments. */
public interface Function2<P1, P2, R> extends kotlin.Function<R> {
  /**
   * Applies the function to two arguments and returns its result.
   */
  R invoke(P1 t1, P2 t2);
}
