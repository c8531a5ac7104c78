/*
 * Repeatedly drives an external solver binary to tune nine weights passed after the -a flag, and
 * writes one CSV row per usable run. Each run calls the binary twice. The first call uses -g to
 * generate a problem and is read until a "Task's 29" line. The second uses -r to solve
 * problem.ecl, and its tagged output lines are parsed. The solution with the highest CorrUt value
 * is compared against solution 0 by adaptWeights, and the adjusted weights go into the next run's
 * command.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Exp3 {

	/**
	 * Path of the solver binary relative to the working directory; every command starts with it.
	 */
	public static final String BASE_COMMAND = "./swo29";
	public static final int TASKS = 30;
	public static final int SOLUTIONS = 3;
	/**
	 * Upper bound on runs, counting ones discarded because the solver failed.
	 */
	public static final int RUNS = 10000;
	/**
	 * Number of consecutive valid runs with solution 0 as best that counts as stabilization.
	 */
	public static final int STABILIZE_LIMIT = 30;
	/**
	 * Step size for weight changes; at 0.3 a ratio of 2 raises a weight by 30%.
	 */
	public static double LAMDA = 0.3;
	public static double MIN_WEIGHT_VALUE = 0.1;
	public static double MAX_WEIGHT_VALUE = 10.0;

	/**
	 * Cuts off the first seven characters and the last one, then splits the rest on commas.
	 * StringTokenizer skips empty fields between adjacent commas, and a non-numeric field throws
	 * NumberFormatException.
	 */
	public static double[] parsePlanUts(String utsNode) {
		String parsable = utsNode.substring(7, utsNode.length() - 1);
		StringTokenizer tokens = new StringTokenizer(parsable, ",");
		ArrayList<Double> utList = new ArrayList<Double>();
		while (tokens.hasMoreTokens()) {
			utList.add(Double.parseDouble(tokens.nextToken()));
		}
		double[] uts = new double[utList.size()];
		for (int i = 0; i < uts.length; i++) {
			uts[i] = utList.get(i);
		}
		return uts;
	}

	/**
	 * Returns a new array and leaves currentWeights untouched; oldSolUts and currentWeights must
	 * be at least as long as newSolUts. If isMatch is true, every weight is copied as is.
	 */
	public static double[] adaptWeights(double[] currentWeights,
			double[] newSolUts, double[] oldSolUts, boolean isMatch,
			double lamda, double minValue, double maxValue) {
		double[] newWeights = new double[currentWeights.length];
		double DI = 0.0;
		for (int i = 0; i < newSolUts.length; i++) {
			if (!isMatch) {
				if (oldSolUts[i] != 0 || newSolUts[i] != 0) {
					// A zero old utility with a nonzero new one counts as the largest possible
					// ratio.
					if (oldSolUts[i] == 0) {
						DI = maxValue;
					} else {
						DI = newSolUts[i] / oldSolUts[i];
						if (DI > maxValue) {
							DI = maxValue;
						} else if (DI < minValue) {
							DI = minValue;
						}
					}

					// Example: weight 1.0, new 4, old 2 gives DI=2 and weight 1.3; new 1, old 4
					// gives DI=0.25 and weight 1*(1-0.3*0.75)=0.775.
					if (DI > 1) {
						newWeights[i] = currentWeights[i] * (1 + lamda * (DI - 1));
					} else if (DI < 1) {
						newWeights[i] = currentWeights[i] * (1 - lamda * (1 - DI));
					} else {
						newWeights[i] = currentWeights[i];
					}

					// Keeps each adapted weight inside [minValue, maxValue].
					newWeights[i] = StrictMath.max(newWeights[i], minValue);
					newWeights[i] = StrictMath.min(newWeights[i], maxValue);
				} else {
					// When both utilities are zero there is no ratio, so the weight is kept.
					newWeights[i] = currentWeights[i];
				}
			} else {
				newWeights[i] = currentWeights[i];
			}
		}
		return newWeights;
	}

	public static void main(String[] args) throws Exception {

		boolean stabilized = false;
		int stabilizedAt = 0;
		int taskNumber = 29;
		int stabilizeCount = 0;

		String cmd = null;
		BufferedWriter output = new BufferedWriter(new FileWriter(
				"swo-results.csv"));
		// These weights are sent with -8 on every run and never adapted.
		double[] weights = new double[9];
		double[] swWeights = new double[9];
		Process solver;
		String line = "";

		for (int i = 0; i < weights.length; i++)// initialize the weights
		{
			// Only these start-at-one weights are changed by adaptWeights.
			swWeights[i] = 1.0;
			switch (i) {
			case 0:
				weights[i] = 0.4445;
				break;
			case 1:
				weights[i] = 3.2987;
				break;
			case 2:
				weights[i] = 0.1225;
				break;
			case 3:
				weights[i] = 0.239;
				break;
			case 4:
				weights[i] = 8.7476;
				break;
			case 5:
				weights[i] = 0.0104;
				break;
			case 6:
				weights[i] = 0.2481;
				break;
			case 7:
				weights[i] = 5.8635;
				break;
			case 8:
				weights[i] = 8.5395;
				break;
			}
			System.out.println(weights[i]);
		}

		for (int run = 0; run < RUNS; run++) {
			boolean validInstance = true;
			// first step, run the problem generator
			cmd = BASE_COMMAND + " -x -i 1 -q 1";

			cmd += " -8";
			for (int i = 0; i < weights.length; i++) {
				cmd += " " + weights[i];
			}
			cmd += " -a";
			for (int i = 0; i < swWeights.length; i++) {
				cmd += " " + swWeights[i];
			}
			solver = Runtime.getRuntime().exec(cmd + " -g " + TASKS);
			System.out.println(cmd + " -g " + TASKS);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					solver.getInputStream()));
			// Spins on null reads until the marker line appears; later generator output is not
			// consumed.
			while ((line = reader.readLine()) == null
					|| !line.startsWith("Task's " + taskNumber))
				;
			System.out.println("Problem generated");
			reader.close();

			int solutionsRead = 0;
			ArrayList<double[]> utsList = new ArrayList<double[]>();
			ArrayList<Double> qualities = new ArrayList<Double>();
			ArrayList<Double> corrList = new ArrayList<Double>();

			// Solves the problem file in the working directory, asking for SOLUTIONS solutions.
			solver = Runtime.getRuntime().exec(
					 cmd + " -r " + SOLUTIONS + " -k 30000 problem.ecl");
			System.out.println(cmd + " -r " + SOLUTIONS + " -k 30000 problem.ecl");
			reader = new BufferedReader(new InputStreamReader(solver
					.getInputStream()));
			while (true) {
				while ((line = reader.readLine()) == null)
					;

				// A failed solve discards the run: weights and stabilizeCount stay as they were.
				if (line.contains("Problem while")) {
					System.out
							.println("Could not solve problem. Generating a new one.");
					try {
						reader.close();
						solver.destroy();
					} catch (Exception e) {
					}
					validInstance = false;
					break;

				}
				// The EOPG count is only logged.
				if (line.equals("EOPG")) {
					solutionsRead++;
				}
				if (line.equals("EOEX")) {
					break;
				}
				if (line.startsWith("PlanUt")) {
					utsList.add(parsePlanUts(line));
				}
				// Takes the text between the first "(" and the next ")", e.g. "Quality (0.87)"
				// gives 0.87.
				if (line.startsWith("Quality")) {
					StringTokenizer t = new StringTokenizer(line, "(");
					t.nextToken();
					qualities.add(Double.parseDouble(new StringTokenizer(t
							.nextToken(), ")").nextToken()));
				}
				// These values are parsed and dropped, so a malformed number still throws.
				if (line.startsWith("Difference")) {
					StringTokenizer t = new StringTokenizer(line, "(");
					t.nextToken();
					Double.parseDouble(new StringTokenizer(t.nextToken(), ")")
							.nextToken());
				}
				if (line.startsWith("UpperBound")) {
					StringTokenizer t = new StringTokenizer(line, "(");
					t.nextToken();
					Double.parseDouble(new StringTokenizer(t.nextToken(), ")")
							.nextToken());
				}
				if (line.startsWith("Percentage")) {
					StringTokenizer t = new StringTokenizer(line, "(");
					t.nextToken();
					Double.parseDouble(new StringTokenizer(t.nextToken(), ")")
							.nextToken());
				}
				if (line.startsWith("Orig Time")) {
					StringTokenizer t = new StringTokenizer(line, ":");
					t.nextToken();
					Double.parseDouble(t.nextToken());
				}
				// Also appended to qualities, so the CSV gets the first SOLUTIONS entries of both
				// tags in output order.
				if (line.startsWith("trpsSolution Utility")) {
					StringTokenizer t = new StringTokenizer(line, ":");
					t.nextToken();
					double d = Double.parseDouble(t.nextToken());
					qualities.add(d);
				}
				if (line.startsWith("CorrUt")) {
					StringTokenizer t = new StringTokenizer(line, "(");
					t.nextToken();
					corrList.add(Double.parseDouble(new StringTokenizer(t
							.nextToken(), ")").nextToken()));
				}
				if (line.startsWith("New Time")) {
					StringTokenizer t = new StringTokenizer(line, ":");
					t.nextToken();
					Double.parseDouble(t.nextToken());
				}
				if (line.startsWith("Algorithm Passes")) {
					StringTokenizer t = new StringTokenizer(line, ":");
					t.nextToken();
					Integer.parseInt(t.nextToken());

				}
				if (line.startsWith("Avarage List Size")) {
					StringTokenizer t = new StringTokenizer(line, ":");
					t.nextToken();
					Integer.parseInt(t.nextToken());

				}
				if (line.startsWith("Not Best Count")) {
					StringTokenizer t = new StringTokenizer(line, ":");
					t.nextToken();
					Integer.parseInt(t.nextToken());
				}

			}
			if (validInstance) {
				// Because max starts at 0, index 0 is kept when no CorrUt value is positive. Ties
				// keep the earlier index. Fewer than SOLUTIONS CorrUt lines throws
				// IndexOutOfBoundsException.
				double max = 0;
				int maxid = 0;
				for (int j = 0; j < SOLUTIONS; j++) {
					if (corrList.get(j) > max) {
						max = corrList.get(j);
						maxid = j;
					}
				}
				System.out.println("Read " + solutionsRead + " solutions");
				System.out.println("Best solution is " + maxid
						+ ". Updating weights");
				// The best solution's utilities are compared with solution 0's. If solution 0 is
				// best, isMatch leaves the weights unchanged.
				swWeights = adaptWeights(swWeights, utsList.get(maxid),
						utsList.get(0), (maxid == 0),
						LAMDA, MIN_WEIGHT_VALUE, MAX_WEIGHT_VALUE);

				// Row layout: 3 qualities, 3 correlations, best index, 9 fixed weights, 9 adapted
				// weights, 25 columns in total.
				StringBuffer toFile = new StringBuffer();
				// Solution utilities
				for (int i = 0; i < SOLUTIONS; i++) {
					toFile.append(qualities.get(i) + ",");
				}
				// Solution correlation
				for (int i = 0; i < SOLUTIONS; i++) {
					toFile.append(corrList.get(i) + ",");
				}
				toFile.append(maxid + ",");
				for (int i = 0; i < weights.length; i++) {
					toFile.append(weights[i] + ",");
				}

				for (int i = 0; i < swWeights.length - 1; i++) {
					toFile.append(swWeights[i] + ",");
				}

				toFile.append(swWeights[swWeights.length - 1]);
				output.write(toFile.toString() + "\n");
				// Flushing per row keeps finished runs on disk if a later run throws.
				output.flush();
				System.out.println(toFile.toString());
				reader.close();
				try {
					solver.destroy();
				} catch (Exception e) {
				}
				
				
				
				// Counts consecutive valid runs won by solution 0; any other winner resets the
				// count.
				if (maxid == 0) {
					stabilizeCount++;
				} else {
					stabilizeCount = 0;
				}

				// check if SW weights are stabilized
				if (!stabilized && stabilizeCount >= STABILIZE_LIMIT) {
					System.out.println("Weights stabilized");
					stabilized = true;
					stabilizedAt = run;
				}

				// Runs on for as many runs again as stabilization took; stabilizing at run 40 ends
				// the loop at run 80.
				if (stabilized && run >= (2 * stabilizedAt)) {
					break;
				}
			}

		}
		output.close();
	}
}
