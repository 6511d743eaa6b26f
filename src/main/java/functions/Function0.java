package functions;

/** A function that takes no arguments. */
public interface Function0<R> extends kotlin.Function<R> {
  /**
   * Called with no arguments; returns a value of type R.
   */
  R invoke();
}
