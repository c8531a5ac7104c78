/*
 * Runs an external solver in a loop to tune nine weights. Each run builds a command line from nine
 * fixed parameters and the current weights, has the program generate a problem, then has it
 * produce SOLUTIONS solutions and reads their utilities from its standard output. The solution
 * with the highest corrected utility wins, and when it isn't solution 0, adaptWeights scales the
 * weights by comparing that solution's per-entry utilities with those of solution 0. Each
 * completed run appends one CSV row to swo-results.csv. The loop ends after RUNS runs, or once
 * solution 0 has won STABILIZE_LIMIT runs in a row and the run index has since doubled.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Exp3_3 {  
    /**
     * The program path is relative, so it is resolved against the JVM's working directory.
     */
    public static final String  BASE_COMMAND        = "./swo29";    
    /**
     * Passed with -g as the number of tasks to generate; the generator wait in main keys on
     * taskNumber, which is set separately.
     */
    public static final int     TASKS               = 30;       
    /**
     * Passed with -r. It is also how many corrected and true utilities main reads per run, so the
     * solver must report at least this many of each or the get calls throw.
     */
    public static final int     SOLUTIONS           = 3;
    /**
     * Upper bound on loop iterations in main; runs abandoned after a solver failure count toward
     * it too.
     */
    public static final int     RUNS                = 10000;
    public static final int     STABILIZE_LIMIT     = 30; 

    public static double LAMDA= 0.3;//adaptation rate of the weights
    /**
     * Also used as the lower clamp for the utility ratio in adaptWeights, not only for the
     * weights.
     */
    public static double MIN_WEIGHT_VALUE = 0.1; //All weight values must be larger than this value
    public static double MAX_WEIGHT_VALUE = 10.00; //All weight values must be smaller than this value    
    
    
    /**
     * Turns a PlanUt output line into its numeric entries, in order.
     */
    public static double[] parsePlanUts(String line){
        // Drops the first seven characters and the last one, so "PlanUt(1.5,2,0.25)" leaves
        // "1.5,2,0.25" and gives {1.5, 2.0, 0.25}. A line of exactly eight characters gives an
        // empty array, and a shorter one makes substring throw.
        String list = line.substring(7, line.length()-1);           
        // StringTokenizer skips empty fields, so ",," adds no entries; a token that isn't a number
        // makes parseDouble throw NumberFormatException.
        StringTokenizer entries = new StringTokenizer(list,",");
        ArrayList<Double> numbers= new ArrayList<Double>();
        while(entries.hasMoreTokens()){
            String current = entries.nextToken();
            Double val = Double.parseDouble(current);            
            numbers.add(val);
        }
        double[] result = new double[numbers.size()];        
        for(int i=0; i<result.length; i++){
            result[i]=numbers.get(i);
        }       
        return result;
    }
    /*
     * rP= Real plan
     * dP= distributed plan
     */
    public static double[] adaptWeights(double[] weights, double[] dPutilities, double[] rPutilities, boolean isBest, double lamda, double min, double max){
        // Added to each multiplier below; at 0 the update is a plain proportional step.
        double epsilon=0;//deviation. 0=no deviation        
        double[] newWeights= new double[weights.length];
        // The loop runs over dPutilities' length, so weights and rPutilities need at least that
        // many entries; any later slots of newWeights stay at 0.
        for(int i=0; i<dPutilities.length;i++){
            // When the distributed plan is itself the best, every weight is copied unchanged.
            if(!isBest){
                // Two zero utilities give no signal, so the weight is kept as is and skips the
                // clamp below.
                if(rPutilities[i]==0 && dPutilities[i]==0 )newWeights[i]= weights[i];
                else{
                    double ratio;
                    if(rPutilities[i]==0) {
                        //avoid the division by zero: use the largest allowed ratio
                        ratio = max;
                    } else ratio = dPutilities[i]/rPutilities[i];
                    //ratio will enforce the boundaries of the weights                
                    if(ratio>max) ratio=max;
                    else if(ratio<min ) ratio=min;
                    // Example with lamda 0.3: weight 1, dP 4, rP 2 gives ratio 2 and a new weight
                    // of 1*(1+0.3*1)=1.3. With ratio capped at 10, one step multiplies by at most
                    // 3.7.
                    if(ratio>1){                
                        newWeights[i]=weights[i] *(1+(lamda*(ratio-1))+epsilon);
                    }
                    else if(ratio<1) {                
                        // Example: weight 1, dP 1, rP 4 gives ratio 0.25 and 1*(1-0.3*0.75)=0.775.
                        // At the ratio floor 0.1 the factor is 0.73, so one step shrinks by at
                        // most 27%.
                        newWeights[i]=weights[i] *(1-(lamda*( 1-ratio))+ epsilon);
                    }
                    else  {
                        newWeights[i]=weights[i];
                    }
                    //check min and max      
                    newWeights[i]=StrictMath.max(newWeights[i], min);                    
                    newWeights[i]=StrictMath.min(newWeights[i], max);             
                }
            }
            else{
                newWeights[i]=weights[i];
            }
        }    
        return newWeights;
    }
    public static void main(String [] args) throws Exception{
    	
        // Overwrites any existing swo-results.csv; each row is flushed right away, so completed
        // runs are kept even if the loop stops early.
        BufferedWriter out1 = new BufferedWriter(new FileWriter("swo-results.csv"));
        boolean weightsAreStable=false; 
        
        // Counts completed runs in a row where plan 0 won.
        int consecBestCount=0;
        int stabilizationRun=0;
        // Fixed at 29 regardless of TASKS; the generator wait ends on the first line starting with
        // "Task's 29".
        int taskNumber=29;
        
        String baseExec = BASE_COMMAND+" -x -i 1 -q 1";
        String paramFlag = " -8";
        // Both arrays must keep nine entries, matching the nine values appended after -8 and after
        // -a.
        double[] paramValues= new double[9];//parameters passed after -8
        double[] weights= new double[9];//weights passed after -a
        
        //fixed parameter values; all weights start at 1
        for(int i=0; i<paramValues.length; i++){
        	weights[i]=1;
        	switch (i) {
        	case 0:
        		paramValues[0]=5.27920;
        		break;
        	case 1:
        		paramValues[1]=0.63160;
        		break;
        	case 2:
        		paramValues[2]=5.93160;
        		break;
        	case 3:
        		paramValues[3]=8.46160;
        		break;
        	case 4:
        		paramValues[4]=0.76450;
        		break;
        	case 5:
        		paramValues[5]=0.08430;
        		break;
        	case 6:
        		paramValues[6]=5.30620;
        		break;
        	case 7:
        		paramValues[7]=0.45370;
        		break;
        	case 8:
        		paramValues[8]=4.76090;
        		break;
        	default:
        		break;
        	}
            System.out.println(paramValues[i]);
        }
        int r=0;
        while(r<RUNS){
            boolean cont=true;
            
            // Rebuilt every run because the weights change. Doubles are appended in Java's string
            // form, e.g. 5.27920 becomes 5.2792 and a weight of 1 becomes 1.0.
            String eachProblemExec = baseExec + paramFlag;//exec for each problem generation
            String distributedExec="";
            for(int i=0; i<paramValues.length;i++){            	
                eachProblemExec+=" "+paramValues[i];
            }
            eachProblemExec+=" -a";
            for(int i=0; i<weights.length;i++){                        
                eachProblemExec+=" "+weights[i];
            }       
            //problem generation
            Runtime rt = Runtime.getRuntime();
            // Runtime.exec(String) splits the command on whitespace, so each value becomes its own
            // argument.
            Process pr = rt.exec(eachProblemExec+" -g "+TASKS);
            System.out.println(eachProblemExec+" -g "+TASKS);
            
            String line;
            BufferedReader input =
                    new BufferedReader(new InputStreamReader(pr.getInputStream()));
            
            // wait until the generator reports the last task
            boolean problemGenerated = false;
            // Only the generator's output up to the task line is read; the stream is closed right
            // after.
            do {
                line = input.readLine();
                if (line != null && line.startsWith("Task's "+taskNumber)) {
                    problemGenerated = true;
                }
            } while (!problemGenerated);
            System.out.println("Problem generated");
            input.close();
            //if all is well, we can continue with the rest of the calcs
            int solutions=0;
            // Holds one array per PlanUt line, in output order. Index 0 serves as the real plan
            // and the winning index as the distributed plan.
            ArrayList<double[]> planUTs= new ArrayList<double[]>();
            // Filled from both Quality and trpsSolution Utility lines, in output order; only the
            // first SOLUTIONS entries reach the CSV.
            ArrayList<Double> truUTs = new ArrayList<Double>();
            ArrayList<Double> corrUTs = new ArrayList<Double>();
            
            /*
             * Solving problems. best out of 3
             */
            pr = rt.exec(distributedExec=eachProblemExec+" -r "+SOLUTIONS+ " -k 30000 "+"problem.ecl");
            System.out.println(distributedExec);
            BufferedReader output = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            while(true){
                line = output.readLine();
                if(line==null){
                    continue;
                }                       
                else{                                          
                    // A "Problem while" line abandons the run: cont becomes false, so weight
                    // updating and CSV output are skipped, but r still advances.
                    if(line.contains("Problem while")){
                        System.out.println("Could not solve problem. Generating a new one.");
                        try{
                        	output.close();                        	
                            pr.destroy();
                        }
                        catch(Exception ex){
                        	
                        }
                        cont=false;
                        break;//go to next run
                    }                    
                }                
                // EOPG lines are only counted for the log message.
                if(line.equals("EOPG")) {
                    solutions++;
                }
                // EOEX marks the end of the solver's report and ends reading for this run.
                if(line.equals("EOEX")){
                    break;
                }
                else if(line.startsWith("PlanUt")){
                    planUTs.add(parsePlanUts(line));
                }
                else if(line.startsWith("Quality")){        
                    StringTokenizer no= new StringTokenizer(line,"(");
                    no.nextToken();//trash  
                    // Takes the text between the first "(" and the next ")", e.g. "Quality (12.5)"
                    // splits into "Quality " and "12.5)", giving 12.5.
                    double val=Double.parseDouble(new StringTokenizer(no.nextToken(),")").nextToken());             
                    truUTs.add(val);
                }
                else if(line.startsWith("Difference")){        
                    // Difference, UpperBound, Percentage, time and count lines are parsed but
                    // their values are not stored.
                    StringTokenizer no= new StringTokenizer(line,"(");
                    no.nextToken();//trash  
                    double val=Double.parseDouble(new StringTokenizer(no.nextToken(),")").nextToken());             
                }
                else if(line.startsWith("UpperBound")){        
                    StringTokenizer no= new StringTokenizer(line,"(");
                    no.nextToken();//trash  
                    double val=Double.parseDouble(new StringTokenizer(no.nextToken(),")").nextToken());             
                }
                else if(line.startsWith("Percentage")){        
                    StringTokenizer no= new StringTokenizer(line,"(");
                    no.nextToken();//trash  
                    double val=Double.parseDouble(new StringTokenizer(no.nextToken(),")").nextToken());             
                }
                else if(line.startsWith("Orig Time")){        
                    
                    StringTokenizer no= new StringTokenizer(line,":");
                    no.nextToken();//trash  
                    // Takes the text after the first ":"; parseDouble ignores surrounding spaces.
                    double val=Double.parseDouble(no.nextToken());             
                }
                else if(line.startsWith("trpsSolution Utility")){        
                    StringTokenizer no= new StringTokenizer(line,":");
                    no.nextToken();//trash  
                    double val=Double.parseDouble(no.nextToken());             
                    truUTs.add(val);
                }
                else if(line.startsWith("CorrUt")){        
                    // Parsed the same way as Quality: the value between the first "(" and the next
                    // ")".
                    StringTokenizer tev= new StringTokenizer(line,"(");
                    tev.nextToken();//trash                
                    double val=Double.parseDouble(new StringTokenizer(tev.nextToken(),")").nextToken());
                     
                    corrUTs.add(val);
                }
                
                else if(line.startsWith("New Time")){        
                    StringTokenizer no= new StringTokenizer(line,":");
                    no.nextToken();//trash  
                    double val=Double.parseDouble(no.nextToken());             
                }
                
                else if(line.startsWith("Algorithm Passes")){        
                    StringTokenizer no= new StringTokenizer(line,":");
                    no.nextToken();//trash  
                    int val=Integer.parseInt(no.nextToken());             
                }
                else if(line.startsWith("Avarage List Size")){        
                    StringTokenizer no= new StringTokenizer(line,":");
                    no.nextToken();//trash  
                    int val=Integer.parseInt(no.nextToken());             
                }
                else if(line.startsWith("Not Best Count")){        
                    StringTokenizer no= new StringTokenizer(line,":");
                    no.nextToken();//trash  
                    int val=Integer.parseInt(no.nextToken());             
                }
                
            }                        
            if(cont){
                //pick the solution with the highest corrected utility
                int bestPlan=0;
                // Starts at 0 with a strict comparison, so plan 0 stays best when every corrected
                // utility is 0 or less, and ties go to the lower index.
                double largest=0;
                for(int i=0; i<SOLUTIONS;i++){
                    if(corrUTs.get(i)>largest){
                        bestPlan=i;
                        largest=corrUTs.get(i);
                    }
                }
                System.out.println("Read "+solutions+" solutions");                    
                
                System.out.println("Best solution is "+bestPlan+". Updating weights");                                   
                // The best plan's utilities are passed as the distributed plan and plan 0's as the
                // real plan; when plan 0 wins, adaptWeights returns an unchanged copy.
                weights= adaptWeights(weights,planUTs.get(bestPlan), planUTs.get(0), bestPlan==0, LAMDA, MIN_WEIGHT_VALUE, MAX_WEIGHT_VALUE);
                //create out line
                StringBuffer everything= new StringBuffer();
                
                // Row layout: SOLUTIONS true utilities, SOLUTIONS corrected utilities, the best
                // index, the nine parameters, then the nine weights after this run's update. That
                // is 25 columns with the current sizes.
                for(int i=0; i<SOLUTIONS; i++){
                    everything.append(truUTs.get(i)+",");
                }
                for(int i=0; i<SOLUTIONS; i++){
                    everything.append(corrUTs.get(i)+",");
                }
                everything.append(bestPlan+",");
                for(int i=0; i<paramValues.length; i++){
                    everything.append(paramValues[i]+",");
                }
                for(int i=0; i<weights.length-1; i++){
                	
                    everything.append(weights[i]+",");
                }
                // The last weight is written without a comma, so the row has no trailing
                // separator.
                everything.append(weights[weights.length-1]);
                out1.write(everything.toString()+"\n");               
                out1.flush();
                System.out.println(everything.toString());                
                output.close();
                try{
                    pr.destroy();
                }
                catch (Exception ex){                	
                }
                // Any winner other than plan 0 resets the streak.
                if(bestPlan==0){
                    consecBestCount++;
                }
                else{
                    consecBestCount=0;
                }
                
                // Stabilization is recorded only once, at the run where the streak reaches
                // STABILIZE_LIMIT. The streak needs 30 completed runs, so that index is at least
                // 29.
                if(weightsAreStable==false && consecBestCount>=STABILIZE_LIMIT ){
                    System.out.println("Weights stabilized");                    
                    weightsAreStable=true;
                    stabilizationRun=r;                    
                }
                // After stabilization the loop continues until a completed run has r at least
                // twice that index. For example, stabilized at run 40, it stops at the first
                // completed run with r of 80 or more; RUNS still bounds the loop.
                if(weightsAreStable && r>=stabilizationRun*2){
                	break;
                }
                
            }
            // Reached by both completed and abandoned runs.
            r++;
            
        }

      // Reached after RUNS iterations or the stabilization break.
      out1.close();
        
  }
    
}
