/*
 * For ten repetitions, runs the ./swo solver on 35 problem files and asks it for three solutions
 * each. For every problem it reads three consecutive output sections from a single reader. It
 * parses the labelled values in each section and writes a readable report for section k into the
 * k-th of three text files for that repetition. Values parsed from one section remain in place
 * until a later line overwrites them.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class RunP3 {
    public static void main(String[] args) throws Exception {

        // Each repetition opens fresh files swo-resultsp1_<loop>.txt to swo-resultsp3_<loop>.txt,
        // one per solution index, and closes them at its end. FileWriter truncates any files left
        // by an earlier run.
        for (int loop = 0; loop < 10; loop++) {
            System.out.println("Starting iteration " + loop);
            BufferedWriter writer = null;

            BufferedWriter wr1 = new BufferedWriter(new FileWriter("swo-resultsp1_" + loop + ".txt"));
            BufferedWriter wr2 = new BufferedWriter(new FileWriter("swo-resultsp2_" + loop + ".txt"));
            BufferedWriter wr3 = new BufferedWriter(new FileWriter("swo-resultsp3_" + loop + ".txt"));

            // These values are declared once per repetition and never reset. A section that lacks
            // a line therefore reports the value from the previous section or problem; only
            // difference2 starts at 0 in every section.
            double quality = 0;
            double revUp = 0;
            double pct = 0;
            double origTime = 0;
            double orgBest = 0;
            double solUt = 0;
            int algPas = 0;
            int alSize = 0;
            int nbCount = 0;

            int j = 5;
            // j steps through 5, 10, …, 35 and l through 1 to 5, giving 35 files from p5_1.ecl to
            // p35_5.ecl per repetition.
            while (j <= 35) {
                int l = 1;
                while (l <= 5) {

                    String filetorun = "p" + j + "_" + l + ".ecl";
                    Process process = Runtime.getRuntime().exec("./swo -x -i 1 -q 0 -k 30000 -r 3 " + filetorun);
                    System.out.println("./swo -x -i 1 -q 0 -k 30000 -r 3 " + filetorun);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            process.getInputStream()));
                    String line;
                    // The problem name and a rule line go to all three files before any solver
                    // output is read.
                    wr1.write("p" + j + "_" + l + "\n");
                    wr1.write("_________\n");

                    wr2.write("p" + j + "_" + l + "\n");
                    wr2.write("_________\n");

                    wr3.write("p" + j + "_" + l + "\n");
                    wr3.write("_________\n");

                    // Section ii ends at the next "EOPG" or "EOEX" and is reported to wr1, wr2 or
                    // wr3 for ii = 0, 1 or 2. All three sections share one reader, so their order
                    // in the output decides which file gets which solution.
                    for (int ii = 0; ii < 3; ii++) {


                        switch (ii) {
                            case 0:
                                writer = wr1;
                                break;
                            case 1:
                                writer = wr2;
                                break;
                            case 2:
                                writer = wr3;
                                break;

                        }
                        double difference2 = 0;
                        while (true) {
                            line = reader.readLine();
                            if (line == null) {
                                continue;
                            }
                            if (line.equals("EOPG")) {
                                break;
                            }

                            if (line.equals("EOEX")) {
                                break;
                            }

                            // Parenthesised values are taken between "(" and ")", so "Quality
                            // (12.5)" gives 12.5; colon-labelled values are taken after ":".
                            if (line.startsWith("Quality")) {
                                StringTokenizer st = new StringTokenizer(line, "(");
                                String junk = st.nextToken();
                                st = new StringTokenizer(st.nextToken(), ")");
                                quality = Double.parseDouble(st.nextToken());

                            }
                            if (line.startsWith("Difference")) {
                                StringTokenizer st = new StringTokenizer(line, "(");
                                String junk = st.nextToken();
                                st = new StringTokenizer(st.nextToken(), ")");
                                difference2 = Double.parseDouble(st.nextToken());

                            }

                            if (line.startsWith("UpperBound")) {
                                StringTokenizer st = new StringTokenizer(line, "(");
                                String junk = st.nextToken();
                                st = new StringTokenizer(st.nextToken(), ")");
                                revUp = Double.parseDouble(st.nextToken());

                            }

                            if (line.startsWith("Percentage")) {
                                StringTokenizer st = new StringTokenizer(line, "(");
                                String junk = st.nextToken();
                                st = new StringTokenizer(st.nextToken(), ")");
                                pct = Double.parseDouble(st.nextToken());

                            }
                            if (line.startsWith("Orig Time")) {
                                StringTokenizer st = new StringTokenizer(line, ":");
                                String junk = st.nextToken();
                                origTime = Double.parseDouble(st.nextToken());

                            }

                            if (line.startsWith("Solution Utility")) {
                                StringTokenizer st = new StringTokenizer(line, ":");
                                String junk = st.nextToken();
                                solUt = Double.parseDouble(st.nextToken());

                            }


                            if (line.startsWith("New Time")) {
                                StringTokenizer st = new StringTokenizer(line, ":");
                                String junk = st.nextToken();
                                orgBest = Double.parseDouble(st.nextToken());

                            }
                            if (line.startsWith("Algorithm Passes")) {
                                StringTokenizer st = new StringTokenizer(line, ":");
                                String junk = st.nextToken();
                                algPas = Integer.parseInt(st.nextToken());

                            }
                            if (line.startsWith("Avarage List Size")) {
                                StringTokenizer st = new StringTokenizer(line, ":");
                                String junk = st.nextToken();
                                alSize = Integer.parseInt(st.nextToken());
                            }
                            if (line.startsWith("Not Best Count")) {
                                StringTokenizer st = new StringTokenizer(line, ":");
                                String junk = st.nextToken();
                                nbCount = Integer.parseInt(st.nextToken());
                            }


                        }
                        // Expresses solUt as a percentage of the upper bound: solUt 45 with revUp
                        // 60 gives 75.0. With revUp 0 the double division yields Infinity or NaN
                        // instead of throwing.
                        double solPct = (solUt / revUp) * 100;
                        writer.write("Upperbound is " + revUp + "\n");
                        writer.write("Swo has plan quality " + quality + "(" + pct +
                                "%) with execution time " + origTime + " secs and plan difference value of " +
                                difference2 + "\n");
                        writer.write("Swo with hillc post-processing has plan quality " + solUt + "(" +
                                solPct + "%) with execution time " + orgBest + " secs" + "\n");
                        writer.write("Count is " + algPas + " and list size is " + alSize + ", best count is " + nbCount+"\n");
                        writer.write("\n");
                        // Flushing after each section keeps every file's report current while
                        // later problems are still running.
                        writer.flush();
                    }
                    // The reader is closed and the process destroyed after the third section,
                    // whatever output remains.
                    reader.close();
                    try {
                        process.destroy();
                    } catch (Exception ignore) {
                    }
                    l++;
                }
                j = j + 5;

            }
            wr1.close();
            wr2.close();
            wr3.close();

        }
    }
}
