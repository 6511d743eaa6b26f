/*
 * Turns one input into a result; Repeater.iterate calls apply once per step.
 */
package app.func;

public interface Mapper<TInput, TResult, TException extends Throwable> {
    TResult apply(TInput input);
}
