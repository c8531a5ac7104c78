import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class Exp3Test {

    @Parameters(name = "{0}")
    public static Collection<Object[]> programs() {
        return Arrays.asList(new Object[][] { { "Exp3" }, { "Exp3_2" }, { "Exp3_3" }, { "Exp3_4" } });
    }

    private final Class<?> program;

    public Exp3Test(String name) throws Exception {
        program = Class.forName(name);
    }

    private double[] adapt(double[] old, double[] best, double[] orig, boolean reward) throws Exception {
        Method m = program.getMethod("adaptWeights", double[].class, double[].class, double[].class,
                boolean.class, double.class, double.class, double.class);
        return (double[]) m.invoke(null, old, best, orig, reward, 0.5, 0.1, 10.0);
    }

    @Test
    public void adaptsEachWeightByTheRatioOfBestToOriginalUtility() throws Exception {
        // both 0, orig 0, ratio 2, 0.5, 1, 20 (clamped to 10), 0.02 (clamped to 0.1),
        // weight above 10 after, weight below 0.1 after
        double[] old = { 2, 1, 1, 2, 4, 1, 1, 8, 0.15 };
        double[] best = { 0, 3, 4, 1, 3, 100, 1, 3, 1 };
        double[] orig = { 0, 0, 2, 2, 3, 5, 50, 1, 10 };
        assertArrayEquals(new double[] { 2, 5.5, 1.5, 1.5, 4, 5.5, 0.55, 10, 0.1 },
                adapt(old, best, orig, false), 1e-9);
        assertArrayEquals(old, adapt(old, best, orig, true), 0);
    }

    @Test
    public void parsesPlanUtilities() throws Exception {
        assertArrayEquals(new double[] { 1.5, 0.0, 2.0 },
                (double[]) program.getMethod("parsePlanUts", String.class).invoke(null, "PlanUt(1.5,0.0,2.0)"), 0);
    }
}
