/*
 * Runs an external program in a loop, first to generate a problem and then to solve it into
 * SOLUTIONS candidate plans, reading its printed lines for utilities and statistics. In each run
 * the candidate with the highest CorrUt value is chosen. The nine-entry weights vector is then
 * adapted from that plan's PlanUt values relative to plan 0, and a CSV row is appended to
 * swo-results.csv. The eo and weights arrays are shared across runs and written onto every command
 * line, so each run's weight update feeds the next run's solver call.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Exp3_2 {

   public static final String BASE_COMMAND = "./swo29" ;
   public static final int TASKS = 30 ;
   public static final int SOLUTIONS = 3 ;
   public static final int RUNS = 10000 ;
   public static final int STABILIZE_LIMIT = 30 ;

   public static double LAMDA = 0.5 ;
      
   public static double MIN_WEIGHT_VALUE = 0.1 ;
   public static double MAX_WEIGHT_VALUE = 10.0 ;

   /**
    * Drops the first seven and the last character, then splits the rest on commas. Seven prefix
    * characters followed by "1.5,2.0" and one closing character give {1.5, 2.0}. StringTokenizer
    * skips empty tokens, so ",," adds nothing. A string shorter than eight characters makes
    * substring throw.
    */
   public static double [] parsePlanUts ( String str ) 
   {
      StringTokenizer tk ;
      ArrayList<Double> ar = new ArrayList<Double> () ;
      double [] ut ;
      String str2 = str.substring(7, str.length()-1) ;
      tk = new StringTokenizer ( str2 , "," ) ;
      while ( tk.hasMoreTokens() ) {
         String str3 = tk.nextToken() ;
         ar.add(Double.parseDouble(str3));
      }
      ut = new double [ ar.size() ] ;
      for ( int i=0 ; i<ut.length ; i++ )
         ut[i] = ar.get(i) ;
      return ut ;
   }
   
   /**
    * With reward set, every entry is copied unchanged. Otherwise each ratio best/orig is clamped
    * to [min, max] and moves the weight by lamda times its distance from 1. With old 1.0, best 3,
    * orig 1 and lamda 0.5, the weight becomes 1*(1+0.5*2)=2.0; with best 1 and orig 2 it becomes
    * 1*(1-0.5*0.5)=0.75. The loop runs over bestutilities.length, so origutilities must be at
    * least as long.
    */
   public static double [] adaptWeights ( double [] oldvalues , 
                                          double [] bestutilities , 
                                          double [] origutilities , 
                                          boolean reward , double lamda , 
                                          double min , double max )
   {
      double [] newWeights = new double [ oldvalues.length ] ;
      double ratio = 0.0 ;
      for ( int i=0 ; i<bestutilities.length ; i++ ) {
         if ( ! reward ) {
            // When both utilities are zero there is no ratio to take, so the weight is kept as is.
            if ( origutilities[i] == 0 && bestutilities[i] == 0 ) {
                newWeights[i] = oldvalues[i] ;
            } else {
               if ( origutilities[i] == 0 ) {
                   // A zero original with a nonzero best value counts as the largest allowed
                   // improvement.
                   ratio = max ;
               } else {
                   ratio = bestutilities[i] / origutilities[i] ;
                   if ( ratio > max )
                      ratio  = max ;
                   else if ( ratio < min )
                      ratio  = min ;
               }
               // A ratio of exactly 1 leaves the weight unchanged, so entries whose best and
               // original utilities match are not moved.
               if ( ratio > 1 ) {
                  newWeights[i] = oldvalues[i]*(1+lamda*(ratio-1));
               } else
                  if ( ratio < 1 ) {
                     newWeights[i] = oldvalues[i]*(1-lamda*(1-ratio));
                  } else {
                     newWeights[i] = oldvalues[i] ;
                  }
               // clamp new value to [min, max]
               newWeights[i] = StrictMath.max( newWeights[i] , min ) ;
               newWeights[i] = StrictMath.min( newWeights[i] , max ) ;
            }
         } else {
            newWeights[i] = oldvalues[i] ;
         }
      }
      return newWeights ;
   }

   public static void main ( String [] args ) throws Exception 
   {
      BufferedWriter bw = new BufferedWriter(new FileWriter("swo-results.csv"));
      boolean weightsStable = false ;
      int weightsStableRun = 0 ;
      int taskNumber = 29 ;
      int sameEOCount = 0 ;
      boolean success , reward ;
      Runtime runTime = Runtime.getRuntime() ;
      Process  proc ;
      String command ;
      String str, str2 ;
      StringTokenizer st ;
      BufferedReader br ;
      int algorithmPasses=0, oldListSize=0, problemCount=0 ;
      ArrayList<double[]> planUts = new ArrayList<double[]>() ;
      ArrayList<Double> uts = new ArrayList<Double>() ;
      ArrayList<Double> uts_def = new ArrayList<Double>() ;
      double Upperbound=0, Difference=0, Percentage=0, OrigTime=0, NewTime=0 ;
      // Both arrays hold nine entries, matching the nine values passed after -8 and after -a on
      // the command line.
      double [] eo = new double[9] ;
      double [] weights = new double[9] ;

      // initialize weights and eo values
      for ( int i=0 ; i<9 ; i++ ) {
         weights[i] = 1.0 ;
                     
         switch (i) {
            case 0:
               eo[0] = 0.4445 ;
               break ;
            case 1:
               eo[1] = 3.2987 ;
               break ;
            case 2:
               eo[2] = 0.1225 ;
               break ;
            case 3:
               eo[3] = 0.2390 ;
               break ;
            case 4:
               eo[4] = 8.7476 ;
               break ;
            case 5:
               eo[5] = 0.0104 ;
               break ;
            case 6:
               eo[6] = 0.2481 ;
               break ;
            case 7:
               eo[7] = 5.8635 ;
               break ;
            case 8:
               eo[8] = 8.5395 ;
               break ;
         }
         System.out.println(eo[i]) ;
      }
         
      // Each run first generates a problem, then solves it. A run whose solver reports a failure
      // is skipped without updating the weights or writing a row.
      for ( int j=0 ; j<RUNS ; j++ ) {

         // reset indicator values
         success     = true ;
         // These are reset per run; highest starts at 0.0, so if no CorrUt value is positive, plan
         // 0 is chosen.
         int bestutility = 0 ;
         double highest = 0.0 ;
         
         // The same eo and weights arguments prefix both the generation call (-g) and the solve
         // call (-r).
         command = BASE_COMMAND+" -x -i 1 -q 1" ;
         command += " -8" ;
         for ( int i=0 ; i<eo.length ; i++ )
            command += " "+eo[i] ;
         command += " -a" ;
         for ( int i=0 ; i<weights.length ; i++ )
            command += " "+weights[i] ;
         proc = runTime.exec( command+" -g "+TASKS );
         System.out.println(command+" -g "+TASKS);
         br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
         // Reads the generator output until a line starting with "Task's 29" appears, then closes
         // the reader; later lines are not read.
         generator : while (true) {
            str = br.readLine() ;
            if ( str != null && str.startsWith( "Task's "+taskNumber ) ) {
               System.out.println ( "Problem generated" ) ;
               break generator ;
            }
         }
         br.close() ;
            
         success = true ;
         solverEx : {
            algorithmPasses=0 ;
            oldListSize=0 ;
            problemCount = 0 ;
            planUts.clear() ;
            uts.clear() ;
            uts_def.clear() ;
            // Asks for SOLUTIONS plans on problem.ecl; the loop below stops when it reads the line
            // EOEX.
            proc = runTime.exec( command+" -r "+SOLUTIONS+" -k 30000 problem.ecl" );
            System.out.println( command+" -r "+SOLUTIONS+" -k 30000 problem.ecl");
            br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (true)
            {
               str = br.readLine() ;
               if ( str == null )
                  continue ;

               // A "Problem while" line ends the solve step: the labelled break skips weight
               // adaptation and output, and the next run generates a new problem.
               if ( str.contains( "Problem while" ) ) {
                  System.out.println ( "Could not solve problem. Generating a new one." ) ;
                  success = false ;
                  try { 
                     br.close() ;
                     proc.destroy() ;
                  } catch ( Exception eer ) {
                     // nothing here
                  }
                  break solverEx ;

               }
               if ( str.equals( "EOPG" ) ) {
                  problemCount++ ;
               }
               if ( str.equals( "EOEX" ) ) {
                  break ;
               }
               if ( str.startsWith( "PlanUt" ) )   {
                  planUts.add(parsePlanUts(str));
               }
               // Both the Quality and the trpsSolution Utility lines add to uts_def, so its order
               // follows the order those lines are printed in.
               if ( str.startsWith( "Quality" ) ) {
                  st = new StringTokenizer(str,"(") ;
                  str2 = st.nextToken() ;
                  uts_def.add( Double.parseDouble(new StringTokenizer(st.nextToken(),")").nextToken()) );
               }
               if ( str.startsWith( "Difference" )) {
                     st = new StringTokenizer(str,"(") ;
                     str2 = st.nextToken() ;
                     Difference = Double.parseDouble(new StringTokenizer(st.nextToken(),")").nextToken());
               }
               if ( str.startsWith( "UpperBound" )) {
                  st = new StringTokenizer(str,"(") ;
                  str2 = st.nextToken() ;
                  Upperbound = Double.parseDouble(new StringTokenizer(st.nextToken(),")").nextToken());
               }
               if ( str.startsWith( "Percentage" )) {
                     st = new StringTokenizer(str,"(") ;
                     str2 = st.nextToken() ;
                     Percentage = Double.parseDouble(new StringTokenizer(st.nextToken(),")").nextToken());
               }
               if ( str.startsWith( "Orig Time" )) {
                  st = new StringTokenizer(str,":") ;
                  str2 = st.nextToken() ;
                  OrigTime = Double.parseDouble(st.nextToken()) ;
               }
                if ( str.startsWith( "trpsSolution Utility" ) )   {
                     st = new StringTokenizer(str,":") ;
                     str2 = st.nextToken() ;
                     uts_def.add( Double.parseDouble(st.nextToken()) );
                 }
                 /**
                  * This is the utility we are really interested in
                  */
                 if ( str.startsWith( "CorrUt" ) )   {
                     // The value between the first "(" and the following ")" is taken. For
                     // example, "CorrUt(4.2)" adds 4.2.
                     st = new StringTokenizer(str,"(") ;
                     str2 = st.nextToken() ;
                     uts.add( Double.parseDouble(new StringTokenizer(st.nextToken(),")").nextToken()) );
                 }
               if ( str.startsWith( "New Time" )) {
                  st = new StringTokenizer(str,":") ;
                  str2 = st.nextToken() ;
                  NewTime = Double.parseDouble(st.nextToken()) ;
               }

               if ( str.startsWith( "Algorithm Passes" )) {
                  st = new StringTokenizer(str,":") ;
                  str2 = st.nextToken() ;
                  algorithmPasses = Integer.parseInt(st.nextToken()) ;
               }
               if ( str.startsWith( "Avarage List Size" )) {
                  st = new StringTokenizer(str,":") ;
                  str2 = st.nextToken() ;
                  oldListSize = Integer.parseInt(st.nextToken()) ;
               }
               // The count is parsed only to check it; a non-integer value throws and ends main.
               if ( str.startsWith( "Not Best Count" )) {
                  st = new StringTokenizer(str,":") ;
                  str2 = st.nextToken() ;
                  Integer.parseInt(st.nextToken()) ;
               }
            }
            if ( success ) { // if solution found
               // calculate best
               for ( int i=0 ; i<SOLUTIONS ; i++ ) {
                  // The strict comparison keeps the earlier index on ties. With utilities 4.0, 6.5
                  // and 6.5, plan 1 is chosen. At least SOLUTIONS CorrUt and PlanUt lines must
                  // have been read, or get throws.
                  if ( uts.get(i) > highest ) {
                     highest = uts.get(i) ;
                     bestutility = i ;
                  }
               }
               System.out.println("Read "+problemCount+" solutions");
               // Plan 0 winning counts as a reward, and adaptWeights then returns the weights
               // unchanged.
               reward = ( bestutility == 0 ) ;
               System.out.println("Best solution is "+bestutility+". Updating weights" ) ;
               // update weights
               weights = adaptWeights( weights , planUts.get(bestutility) , planUts.get(0) , reward , LAMDA , MIN_WEIGHT_VALUE , MAX_WEIGHT_VALUE ) ;
               // Each row has 25 columns: three uts_def values, three CorrUt values, the best
               // index, nine eo values and nine weights, with no trailing comma.
               StringBuffer sb = new StringBuffer() ;
               for ( int i=0 ; i<SOLUTIONS ; i++ ) {
                  sb.append((uts_def.get(i))+"," );
               }
               for ( int i=0 ; i<SOLUTIONS ; i++ ) {
                  sb.append((uts.get(i))+"," );
               }
               sb.append(bestutility+",");
               for ( int i=0 ; i<eo.length ; i++ )
                  sb.append(eo[i]+",") ;
               for ( int i=0 ; i<weights.length-1 ; i++ )
                  sb.append(weights[i]+",") ;
               sb.append(weights[weights.length-1]) ;
				bw.write(sb.toString()+"\n") ;
            // Flushing per row keeps finished runs in the file even if a later run throws.
            bw.flush() ;
            System.out.println(sb.toString());
               // termination
               br.close() ;
               try { 
                  proc.destroy() ;
               } catch ( Exception eer ) {
                  // nothing here
               }
               // sameEOCount counts consecutive successful runs in which plan 0 won; any other
               // winner resets it to zero.
               if ( bestutility == 0 )
                  sameEOCount ++ ;
               else
                  sameEOCount = 0 ;
               if ( ! weightsStable ) {
                  if ( sameEOCount >= STABILIZE_LIMIT ) {
                     System.out.println("Weights stabilized") ;
                     weightsStable = true ;
                     weightsStableRun = j ;
                  } 
               }
               // After stabilization the loop runs until the run index doubles. Stabilizing at
               // j=40 ends the loop on the first successful run with j of 80 or more. This break
               // leaves the outer for loop, not only the solve block.
               if ( weightsStable && j >= (2*weightsStableRun) ) {
                  break ;
               }
            }
         }

      } // main loop
		// Reached after RUNS runs or after the stabilization break above.
		bw.close() ;
   }
    
}
