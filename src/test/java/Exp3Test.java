/*
 * Runs each of four experiment programs, loaded by class name, in a temporary folder with swo and
 * swo29 linked in, and checks the CSV rows it appends. It also calls two public static helpers,
 * adaptWeights and parsePlanUts, through reflection. Each parameter pairs a class name with the
 * nine comma-separated values its rows must repeat word for word.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

@RunWith(Parameterized.class)
public class Exp3Test {

    @Parameters(name = "{0}")
    public static Collection<Object[]> programs() {
        String values1 = "0.4445,3.2987,0.1225,0.239,8.7476,0.0104,0.2481,5.8635,8.5395";
        String values2 = "5.2792,0.6316,5.9316,8.4616,0.7645,0.0843,5.3062,0.4537,4.7609";
        // Exp3 and Exp3_2 expect values1, while Exp3_3 and Exp3_4 expect values2.
        return Arrays.asList(new Object[][] { { "Exp3", values1 }, { "Exp3_2", values1 }, { "Exp3_3", values2 },
                { "Exp3_4", values2 } });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Class<?> program;
    private final String values;

    public Exp3Test(String name, String values) throws Exception {
        // Class.forName throws here if the named class is not on the test classpath, so every test
        // for that parameter fails.
        program = Class.forName(name);
        this.values = values;
    }

    @Test
    public void eachRunAppendsARowOfResultsAndAdaptedWeights() throws Exception {
        File dir = folder.getRoot();
        Programs.link(dir, "swo", "swo29");
        Process experiment = Programs.java(dir, program.getName());
        List<String> rows;
        try {
            // The finally block kills the child JVM even when the wait is interrupted or the read
            // throws.
            rows = Programs.lines(new File(dir, "swo-results.csv"), 5);
        } finally {
            experiment.destroy();
        }
        // Fewer than five rows means the program did not write them within the minute that lines
        // waits.
        assertTrue("rows: " + rows.size(), rows.size() >= 5);
        for (String row : rows.subList(0, 5)) {
            String[] f = row.split(",");
            assertEquals(row, 25, f.length);
            int best = 0;
            for (int i = 1; i < 3; i++) {
                // Strict > keeps the earlier index on a tie, so scores 2.0, 5.0, 5.0 in columns 3
                // to 5 must give 1 in column 6.
                best = Double.parseDouble(f[3 + i]) > Double.parseDouble(f[3 + best]) ? i : best;
            }
            assertEquals(row, String.valueOf(best), f[6]);
            // This compares text, so the values in columns 7 to 15 must keep this exact
            // formatting.
            assertEquals(values, String.join(",", Arrays.copyOfRange(f, 7, 16)));
            for (int i = 16; i < 25; i++) {
                double weight = Double.parseDouble(f[i]);
                assertTrue(row, weight >= 0.1 && weight <= 10);
            }
        }
    }

    /**
     * The receiver is null, so adaptWeights must be static, and its seven parameters must match
     * these types exactly.
     */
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
        // The expected values fit moving each weight halfway toward ratio times old weight and
        // then clamping to [0.1, 10]. For example, 1 with ratio 4/2 gives 1.5, and 8 with ratio 3
        // gives 16, clamped to 10.
        assertArrayEquals(new double[] { 2, 5.5, 1.5, 1.5, 4, 5.5, 0.55, 10, 0.1 },
                adapt(old, best, orig, false), 1e-9);
        // A reward call must return the old weights unchanged, so the tolerance is zero.
        assertArrayEquals(old, adapt(old, best, orig, true), 0);
    }

    @Test
    public void parsesPlanUtilities() throws Exception {
        assertArrayEquals(new double[] { 1.5, 0.0, 2.0 },
                (double[]) program.getMethod("parsePlanUts", String.class).invoke(null, "PlanUt(1.5,0.0,2.0)"), 0);
    }
}
