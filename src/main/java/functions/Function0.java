package functions;

/** A function that takes no arguments. */
public interface Function0<R> extends R1.c_2<R> {
  /**
   * Called with no arguments; returns a value of type R.
   */
  R a();
}
