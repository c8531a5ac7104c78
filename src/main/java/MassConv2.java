/**
 * Runs an external parse-results3 program to convert three numbered .txt result files per index
 * into .csv files, for each index below the count given.
 */
public class MassConv2 {

    public static void main(String[] args) throws Exception{

        // A missing argument throws ArrayIndexOutOfBoundsException; zero or a negative count
        // starts nothing.
        int cnt = Integer.parseInt(args[0]);
        for (int i=0;i<cnt;i++){
        // exec returns without waiting, so all launched conversions run concurrently.
        Runtime.getRuntime().exec("./parse-results3 swo-resultsp1_"+i+".txt swo-resultsp1_"+i+".csv");
        Runtime.getRuntime().exec("./parse-results3 swo-resultsp2_"+i+".txt swo-resultsp2_"+i+".csv");
        Runtime.getRuntime().exec("./parse-results3 swo-resultsp3_"+i+".txt swo-resultsp3_"+i+".csv");
        }
    }
}
