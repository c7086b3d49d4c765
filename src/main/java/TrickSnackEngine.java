import java.util.Random;

public class TrickSnackEngine 
{
	Random					random = new Random();	
	TrickSnack [] 			currentSnackes;
	
	public TrickSnackEngine (int maxSize)  
	{
		currentSnackes = new TrickSnack[maxSize];
		
		// Placeholders with location and snack number 0 let the uniqueness checks scan a full
		// array; no draw of 1 to 9 matches them.
		for (int i=0; i<currentSnackes.length;  i++)	
	       currentSnackes[i] = new TrickSnack (0, 0);	
		
		for (int i=0; i<currentSnackes.length;  i++)	
	       currentSnackes[i] = getSnack();  
	       
	}
	
    //create a new snack and place it in the current array list 
    // parameter "i" is the index of the current snack array list 
    void addNewSnack (int i)
  	{
        currentSnackes[i] = getSnack();          
    }
    
    private TrickSnack getSnack ()
	{
		
		return new TrickSnack (getLocation(),  getSnackNumber());
	}		
	private int getLocation ()
	{
		// Taking the remainder before abs keeps the result in 0 to 8 even for negative draws,
		// giving 1 to 9.
		int location = (Math.abs(random.nextInt() % 9)) + 1;
		
	    // Restarts the scan after each redraw until the location is unused by every slot,
	    // including the one being replaced, so maxSize must stay below 9 for this to end.
	    for (int k = 0; k < currentSnackes.length; k++) { // check that currentSnackes does not contain a location
                if (currentSnackes[k].location == location) {
                    location = ((Math.abs(random.nextInt() % 9)) + 1);
                    k = -1;
                }
            }
    	return location;
	}
	private int getSnackNumber ()
	{
		int snackNumber = (Math.abs(random.nextInt() % 9)) + 1;
		
	    for (int k = 0; k < currentSnackes.length; k++) { // check that currentSnackes does not contain a snack number
                if (currentSnackes[k].snackNumber == snackNumber) {
                    snackNumber = ((Math.abs(random.nextInt() % 9)) + 1);
                    k = -1;
                }
            }
    	return snackNumber;
	}
	
	void step ()
	{
		for (int i=0; i<currentSnackes.length ; i++)
	    {
           	   // A snack shows frames 0 to 5 and is replaced by a new one on the next step after
           	   // frame 5, or once caught.
           	   if (currentSnackes[i].frame <5 && !currentSnackes[i].caught  ){ 
                    currentSnackes[i].frame++;
                } else                   
                    addNewSnack (i); 
            
        }
            
        
 
  	}
}
