/*
 * Traces which inputs Repeater.iterate hands to the mapper and what it returns under three
 * different combiners.
 */
package app.func;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class RepeaterTest {
    @Test
    public void iterateCountAndStopRules() {
        List<Integer> inputs = new ArrayList<>();
        Mapper<Integer, Integer, RuntimeException> twice = in -> {
            inputs.add(in);
            return in * 2;
        };

        // The combiner passes each output on as the next input: 1→2, 2→4, 4→8. That is three
        // mapper calls for a count of 3.
        assertEquals(Integer.valueOf(8), Repeater.iterate(3, 1, twice, (in, out) -> out));
        assertEquals(Arrays.asList(1, 2, 4), inputs);

        inputs.clear();
        // A null from the combiner stops the loop after the first call, and the last output, 2, is
        // returned.
        assertEquals(Integer.valueOf(2), Repeater.iterate(3, 1, twice, (in, out) -> null));
        assertEquals(Arrays.asList(1), inputs);

        inputs.clear();
        // With a count of 0 the mapper still runs once, and the combiner is never reached.
        assertEquals(Integer.valueOf(2), Repeater.iterate(0, 1, twice, (in, out) -> {
            throw new AssertionError("combiner called");
        }));
        assertEquals(Arrays.asList(1), inputs);
    }
}
