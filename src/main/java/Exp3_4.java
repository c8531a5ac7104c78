/*
 * Repeatedly runs an external solver to generate a problem instance and then solve it for three
 * solutions. After each valid run it adjusts a nine-entry weight vector, parsing labelled lines
 * from the solver's standard output. main builds each command from the fixed bestWt values and the
 * current weights, waits for generation to finish, then reads the solve output until "EOEX".
 * parsePlanUts turns every "PlanUt" line into a utility vector, and adaptWeights rescales the
 * weights by how the chosen solution's utilities compare with solution 0's. Every valid run
 * appends one CSV row to swo-results.csv. The loop stops after RUNS iterations, or earlier once
 * solution 0 has won STABILIZE_LIMIT valid runs in a row and the iteration index has then doubled.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Exp3_4 {

    /**
     * This executable is used for both problem generation and solving; every command built in main
     * starts with it.
     */
    public static final String BASE_COMMAND = "./swo29";
    public static final int TASKS = 30;
    public static final int SOLUTIONS = 3;
    /**
     * Upper bound on loop iterations; runs that fail to solve also count toward it.
     */
    public static final int RUNS = 10000;
    /**
     * Number of consecutive valid runs that solution 0 must win before the weights count as
     * stabilized.
     */
    public static final int STABILIZE_LIMIT = 30;
    /**
     * Step size in adaptWeights: a utility ratio r multiplies a weight by 1 + LAMDA·(r − 1);
     * MIN_WEIGHT_VALUE and MAX_WEIGHT_VALUE clamp both the ratio and the resulting weight.
     */
    public static double LAMDA = .8;
    public static double MIN_WEIGHT_VALUE = 0.1;
    public static double MAX_WEIGHT_VALUE = 10;


    /**
     * Drops the first seven characters and the last one, then splits on commas, so
     * "PlanUt(1.5,0,2)" yields [1.5, 0.0, 2.0]. StringTokenizer skips empty fields between commas,
     * and a line shorter than eight characters makes substring throw.
     */
    public static double[] parsePlanUts(String line) {
        line = line.substring(7, line.length() - 1);
        StringTokenizer tokenizer = new StringTokenizer(line, ",");

        ArrayList<Double> list = new ArrayList<Double>();

        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            list.add(Double.parseDouble(s));
        }

        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }

        return result;
    }

    /**
     * Returns a new array and only reads oldWeights; when best is true every entry is copied
     * unchanged. Otherwise each weight moves with planUt[i] / bestPlanUt[i]: with old weight 1 and
     * lamda 0.8, utilities 4 against 2 give ratio 2 and weight 1·(1 + 0.8·1) = 1.8, while 1
     * against 2 gives ratio 0.5 and weight 1·(1 − 0.8·0.5) = 0.6.
     */
    public static double[] adaptWeights(double[] oldWeights,
                                        double[] planUt,
                                        double[] bestPlanUt,
                                        boolean best,
                                        double lamda,
                                        double minWeightValue,
                                        double maxWeightValue) {
        double[] weights = new double[oldWeights.length];
        double ratio = 0.0;
        for (int i = 0; i < planUt.length; i++) {
            if (!best) {
                // With both utilities zero there is no ratio to take, so the weight is kept as it
                // was.
                if ((bestPlanUt[i] == 0) && (planUt[i] == 0)) {
                    weights[i] = oldWeights[i];
                    continue;
                }
                // A zero reference with a nonzero utility counts as the largest allowed ratio
                // instead of dividing by zero.
                if (bestPlanUt[i] == 0) {
                    ratio = maxWeightValue;
                } else {
                    ratio = planUt[i] / bestPlanUt[i];
                    // Clamping bounds one step's factor; with the defaults it lies between 0.28
                    // and 8.2, and negative ratios fall to the minimum.
                    if (ratio > maxWeightValue) {
                        ratio = maxWeightValue;
                    } else if (ratio < minWeightValue) {
                        ratio = minWeightValue;
                    }
                }
                if (ratio > 1) {
                    weights[i] = oldWeights[i] * (1 + lamda * (ratio - 1));
                } else if (ratio < 1) {
                    weights[i] = oldWeights[i] * (1 - lamda * (1 - ratio));
                } else {
                    weights[i] = oldWeights[i];
                }
                // The product is clamped again, so repeated growth stops at maxWeightValue and
                // repeated shrinking stops at minWeightValue.
                weights[i] = StrictMath.max(weights[i], minWeightValue);
                weights[i] = StrictMath.min(weights[i], maxWeightValue);
            } else {
                weights[i] = oldWeights[i];
            }
        }

        return weights;
    }


    public static void main(String[] args) throws Exception {
        BufferedWriter writer = new BufferedWriter(new FileWriter("swo-results.csv"));

        // stabilizeCount counts consecutive valid runs won by solution 0, and stabilizedAt records
        // the iteration where that count first reached STABILIZE_LIMIT.
        boolean stabilized = false;
        int stabilizedAt = 0;
        int stabilizeCount = 0;
        int taskNumber = 29;

        double revUp = 0;
        double difference = 0;
        double pct = 0;
        double origTime = 0;
        double orgBest = 0;
        int algPas = 0;
        int alSize = 0;
        int nbCount = 0;

        String problemGenerationCommand = BASE_COMMAND + " -x -i 1 " + "-q 1";
        // bestWt holds nine fixed values passed after "-8" in every command. weights starts at 1
        // in each entry, is passed after "-a", and is replaced by adaptWeights after each valid
        // run.
        double[] bestWt = new double[9];
        // init weights
        double[] weights = new double[9];
        for (int i = 0; i < 9; i++) {
            weights[i] = 1;

            switch (i) {
                case 0:
                    bestWt[0] = 5.2792;
                    break;
                case 1:
                    bestWt[1] = 0.6316;
                    break;
                case 2:
                    bestWt[2] = 5.9316;
                    break;
                case 3:
                    bestWt[3] = 8.4616;
                    break;
                case 4:
                    bestWt[4] = 0.7645;
                    break;
                case 5:
                    bestWt[5] = 0.0843;
                    break;
                case 6:
                    bestWt[6] = 5.3062;
                    break;
                case 7:
                    bestWt[7] = 0.4537;
                    break;
                case 8:
                    bestWt[8] = 4.7609;
                    break;
            }
            System.out.println(bestWt[i]);
        }

        // Each iteration builds BASE_COMMAND + " -x -i 1 -q 1 -8 <bestWt> -a <weights>". It
        // appends " -g 30" for the generation step and " -r 3 -k 30000 problem.ecl" for the solve
        // step, so the current weights reach both steps.
        for (int i = 0; i < RUNS; i++) {
            boolean validInstance = true;
            int sol = 0;
            double m = 0;

            String generator = problemGenerationCommand;
            generator = generator + " -8";
            for (int j = 0; j < bestWt.length; j++) {
                generator = generator + " " + bestWt[j];
            }
            generator = generator + " -a" ;
            for (int j = 0; j < weights.length; j++) {
                generator = generator + " " + weights[j];
            }


            Process generator2;
            generator2 = Runtime.getRuntime().exec(generator + " -g " + TASKS);
            System.out.println(generator + " -g " + TASKS);

            BufferedReader reader2 = new BufferedReader(new InputStreamReader(
                    generator2.getInputStream()));
            String l2;
            // wait until the generator reports the last task
            do {
                l2 = reader2.readLine();
            } while (l2 == null || !l2.startsWith("Task's " + taskNumber));
            System.out.println("Problem generated");
            // The generator's stream is closed as soon as the awaited line appears; the rest of
            // its output is not read.
            reader2.close();

            int solCount = 0;

            ArrayList<double[]> utsList = new ArrayList<double[]>();
            ArrayList<Double> qs = new ArrayList<Double>();
            ArrayList<Double> corrList = new ArrayList<Double>();

            Process process = Runtime.getRuntime().exec(generator + " -r " + SOLUTIONS + " -k 30000 " + "problem" + ".ecl");
            System.out.println(generator + " -r " + SOLUTIONS + " -k 30000 " + "problem" + ".ecl");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));


            String line;

            // Lines are handled in any order until "EOEX", and each prefix check runs
            // independently on every line.
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    continue;
                }

                // A "Problem while" line discards the whole iteration: no weight update, no CSV
                // row, and no change to the stabilization counters.
                if (line.contains("Problem while")) {
                    System.out.println("Could not solve problem. Generating a new one.");
                    try {
                        reader.close();
                        process.destroy();
                    } catch (Exception ignore) {
                    }
                    validInstance = false;
                    break;
                }
                // Each "EOPG" adds one to solCount, which is only printed.
                if (line.equals("EOPG")) {
                    solCount++;
                }

                if (line.equals("EOEX")) {
                    break;
                }

                if (line.startsWith("PlanUt")) {

                    utsList.add(parsePlanUts(line));
                }

                // Takes the text between the first "(" and the next ")", so "Quality (12.5)" gives
                // 12.5. Both "Quality" and "trpsSolution Utility" lines append to qs in output
                // order, and only its first SOLUTIONS entries are written.
                if (line.startsWith("Quality")) {
                    StringTokenizer st = new StringTokenizer(line, "(");
                    String ss = st.nextToken();
                    st = new StringTokenizer(st.nextToken(), ")");
                    qs.add(Double.parseDouble(st.nextToken()));
                }

                if (line.startsWith("Difference")) {
                    StringTokenizer st = new StringTokenizer(line, "(");
                    String ss = st.nextToken();
                    st = new StringTokenizer(st.nextToken(), ")");
                    difference = Double.parseDouble(st.nextToken());
                }

                if (line.startsWith("UpperBound")) {
                    StringTokenizer st = new StringTokenizer(line, "(");
                    String ss = st.nextToken();
                    st = new StringTokenizer(st.nextToken(), ")");
                    revUp = Double.parseDouble(st.nextToken());
                }
                if (line.startsWith("Percentage")) {
                    StringTokenizer st = new StringTokenizer(line, "(");
                    String ss = st.nextToken();
                    st = new StringTokenizer(st.nextToken(), ")");
                    pct = Double.parseDouble(st.nextToken());

                }

                // Colon-labelled values are read from the text after the first ":", and
                // Double.parseDouble ignores surrounding spaces.
                if (line.startsWith("Orig Time")) {
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String ss = st.nextToken();
                    origTime = Double.parseDouble(st.nextToken());

                }
                if (line.startsWith("trpsSolution Utility")) {
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String ss = st.nextToken();
                    qs.add(Double.parseDouble(st.nextToken()));


                }

                // corrList must end up with at least SOLUTIONS entries, because the selection
                // below reads indices 0 to SOLUTIONS − 1.
                if (line.startsWith("CorrUt")) {
                    StringTokenizer st = new StringTokenizer(line, "(");
                    String ss = st.nextToken();
                    st = new StringTokenizer(st.nextToken(), ")");
                    corrList.add(Double.parseDouble(st.nextToken()));
                }
                if (line.startsWith("New Time")) {
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String ss = st.nextToken();
                    orgBest = Double.parseDouble(st.nextToken());

                }
                if (line.startsWith("Algorithm Passes")) {
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String ss = st.nextToken();
                    algPas = Integer.parseInt(st.nextToken());

                }
                if (line.startsWith("Avarage List Size")) {
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String ss = st.nextToken();
                    alSize = Integer.parseInt(st.nextToken());
                }

                if (line.startsWith("Not Best Count")) {
                    StringTokenizer st = new StringTokenizer(line, ":");
                    String ss = st.nextToken();
                    nbCount = Integer.parseInt(st.nextToken());
                }
            }
            if (validInstance) {
                // sol becomes the first index holding the largest CorrUt above 0, so [3.0, 5.0,
                // 5.0] selects 1. If no value exceeds 0, solution 0 is kept.
                for (int u = 0; u < SOLUTIONS; u++) {
                    if (corrList.get(u) > m) {
                        m = corrList.get(u);
                        sol = u;
                    }
                }

                System.out.println("Read " + solCount + " solutions");
                System.out.println("Best solution is " + sol + ". Updating weights");
                // The chosen solution's PlanUt vector is compared with solution 0's, so the
                // weights stay unchanged whenever sol is 0.
                weights =
                        adaptWeights(weights, utsList.get(sol), utsList.get(0), sol == 0,
                                LAMDA, MIN_WEIGHT_VALUE,
                                MAX_WEIGHT_VALUE);

                // A row holds SOLUTIONS quality values, SOLUTIONS CorrUt values, sol, the nine
                // bestWt values and the nine already-updated weights, with no trailing comma.
                StringBuffer toWrite = new StringBuffer();
                for (int u = 0; u < SOLUTIONS; u++) {
                    toWrite.append(qs.get(u) + ",");
                }
                for (int u = 0; u < SOLUTIONS; u++) {
                    toWrite.append(corrList.get(u) + ",");
                }
                toWrite.append(sol + ",");

                for (int u = 0; u < bestWt.length; u++) {
                    toWrite.append(bestWt[u] + ",");
                }
                for (int u = 0; u < weights.length - 1; u++) {
                    toWrite.append(weights[u] + ",");
                }
                toWrite.append(weights[weights.length - 1]);

                writer.write(toWrite.toString() + "\n");
                // Flushing after every row keeps the rows written so far on disk if the loop is
                // cut short.
                writer.flush();
                System.out.println(toWrite.toString());

                reader.close();
                try {
                    process.destroy();
                } catch (Exception ignore) {
                }

                // Only valid runs reach here; any win by another solution resets the streak to
                // zero.
                if (sol == 0) {
                    stabilizeCount++;
                } else {
                    stabilizeCount = 0;
                }
                if (!stabilized) {
                    if (stabilizeCount >= STABILIZE_LIMIT) {
                        System.out.println("Weights stabilized");
                        stabilized = true;
                        stabilizedAt = i;
                    }
                }
                // after stabilizing, run as many more iterations as it took to stabilize
                if (stabilized) {
                    // stabilizedAt is at least STABILIZE_LIMIT − 1, so the loop then continues up
                    // to index 2·stabilizedAt, or until RUNS is reached first.
                    if (i >= stabilizedAt * 2) {
                        break;
                    }
                }
            }


        }


        writer.close();

    }
}
