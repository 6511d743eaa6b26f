/*
 * Folds a step's result into the next input; Repeater.iterate stops when this returns null.
 */
package app.func;

public interface Combiner<TInput, TResult> {
    TInput combine(TInput input, TResult result);
}
