/*
 * Checks two programs that run in sequence in one shared temporary folder: RunP3 writes 30 text
 * reports from 35 generated problem files, and MassConv2 turns each report into a CSV. The folder
 * is a class rule and the methods run in name order, so test2 reads what test1 left behind. BLOCK
 * parses the reports in both tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** RunP3 writes the reports in a run folder, then MassConv2 converts them there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunP3Test {

    /**
     * There are 12 groups in order: problem, upper bound, quality, percentage, time, difference,
     * hillc quality, hillc percentage, hillc time, count, list size and best count. Newlines and
     * the blank line after each block must match exactly.
     */
    static final Pattern BLOCK = Pattern.compile("(\\S+)\n_+\nUpperbound is (\\S+)\n"
            + "Swo has plan quality (\\S+)\\((\\S+)%\\) with execution time (\\S+) secs"
            + " and plan difference value of (\\S+)\n"
            + "Swo with hillc post-processing has plan quality (\\S+)\\((\\S+)%\\) with execution time (\\S+) secs\n"
            + "Count is (\\S+) and list size is (\\S+), best count is (\\S+)\n\n");

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns 30 names without an extension, swo-resultsp1_0 through swo-resultsp3_9; callers add
     * .txt or .csv.
     */
    static List<String> reports() {
        List<String> names = new ArrayList<>();
        for (int k = 1; k <= 3; k++) {
            for (int i = 0; i < 10; i++) {
                names.add("swo-resultsp" + k + "_" + i);
            }
        }
        return names;
    }

    static List<MatchResult> blocks(String report) throws Exception {
        // A block whose layout differs is skipped, not reported, so the count checks are what
        // catch it.
        return BLOCK.matcher(Files.readString(new File(folder.getRoot(), report + ".txt").toPath())).results()
                .collect(Collectors.toList());
    }

    @Test
    public void test1RunP3WritesABlockPerProblemToEachReport() throws Exception {
        File dir = folder.getRoot();
        Programs.link(dir, "swo");
        // There are seven sizes (5 to 35) with five problems each, 35 files in all. Each run
        // writes problem.ecl, so it is renamed before the next run would overwrite it.
        for (int j = 5; j <= 35; j += 5) {
            for (int l = 1; l <= 5; l++) {
                assertEquals(0, Programs.start(dir, "./swo", "-g", "" + j).waitFor());
                assertTrue(new File(dir, "problem.ecl").renameTo(new File(dir, "p" + j + "_" + l + ".ecl")));
            }
        }
        Process run = Programs.java(dir, "RunP3");
        // waitFor with a timeout returns false if RunP3 is still running after ten minutes.
        assertTrue("RunP3 did not end", run.waitFor(10, TimeUnit.MINUTES));
        for (String report : reports()) {
            List<MatchResult> blocks = blocks(report);
            assertEquals(report, 35, blocks.size());
            for (MatchResult b : blocks) {
                // Only the hillc percentage is checked. For example, hillc quality 45 with upper
                // bound 60 must report 75.
                double hillcPercentage = Double.parseDouble(b.group(7)) / Double.parseDouble(b.group(2)) * 100;
                assertEquals(b.group(), hillcPercentage, Double.parseDouble(b.group(8)), 1e-9);
            }
        }
    }

    @Test
    public void test2MassConv2WritesACsvRowPerReportBlock() throws Exception {
        File dir = folder.getRoot();
        Programs.link(dir, "parse-results3");
        assertEquals(0, Programs.java(dir, "MassConv2", "10").waitFor());
        for (String report : reports()) {
            // The 36 lines are one header plus one row per block. lines polls until they exist.
            List<String> rows = Programs.lines(new File(dir, report + ".csv"), 36);
            assertEquals(report, 36, rows.size());
            assertEquals("problem,upperbound,quality,percentage,time,difference,"
                    + "hillc_quality,hillc_percentage,hillc_time,count,list_size,best_count", rows.get(0));
            List<MatchResult> blocks = blocks(report);
            for (int i = 0; i < 35; i++) {
                String[] values = new String[12];
                for (int g = 0; g < 12; g++) {
                    values[g] = blocks.get(i).group(g + 1);
                }
                // Each row must be the block's 12 captured strings joined by commas, so values are
                // copied as text, not reformatted.
                assertEquals(String.join(",", values), rows.get(i + 1));
            }
        }
    }
}
