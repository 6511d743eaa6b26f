package app.func;

public final class Repeater {
    public Repeater() {
    }

    // Applies the mapper repeatedly, taking the next input from the combiner, until the count runs out or the combiner returns null.
    public static <TInput, TResult, TException extends Throwable> TResult iterate(int count, TInput initial, Mapper<TInput, TResult, TException> mapper, Combiner<TInput, TResult> combiner) {
        // Below 1 the mapper still runs once and the combiner is never called.
        if (count < 1) {
            return mapper.apply(initial);
        } else {
            TResult result;
            // Runs the mapper count times at most, so count 3 gives three calls.
            do {
                result = mapper.apply(initial);
                initial = combiner.combine(initial, result);
                if (initial == null) {
                    break;
                }
            } while(--count >= 1);

            return result;
        }
    }
}
